package com.caldedex.orgenlampung;

final class Audioplayer_1611213206_38d9b80f9c$16
  implements StreamLoader.LoadListener
{

  final Audioplayer_1611213207_61e304d0d2 player;
  final AudioItem item;

  /**
   * Bound to one item, so results and status messages are tied to the request that created it.
   */
  Audioplayer_1611213206_38d9b80f9c$16(Audioplayer_1611213207_61e304d0d2 player, AudioItem item)
  {
    this.player = player;
    this.item = item;
  }

  @Override
  public final void onLoaded(StreamResult result)
  {
    player.onStreamLoaded(item, result);
  }

  @Override
  public final void onStatus(String message, int status)
  {
    // Only status codes -3 and -1 keep their message in errorMessage; every other code is ignored.
    if (status == -3 || status == -1)
    {
      player.errorMessage = message;
    }
  }
}
