/*
 * Closes dialog 3 on the player and shows a long toast saying the track info could not be
 * obtained.
 */
package com.caldedex.orgenlampung;

import android.widget.Toast;

final class Audioplayer_1611213206_38d9b80f9c$19
  implements Runnable
{

  final Audioplayer_1611213207_61e304d0d2 player;

  Audioplayer_1611213206_38d9b80f9c$19(Audioplayer_1611213207_61e304d0d2 player)
  {
    this.player = player;
  }

  @Override
  public final void run()
  {
    player.removeDialog(3);
    // Dialog 3 is removed before the toast.
    Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
