/*
 * Runnable that closes the player's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.caldedex.orgenlampung;

import android.widget.Toast;

final
class AudioplayerActivity$19 implements Runnable {
final Audioplayer_1611213207_61e304d0d2 player;

AudioplayerActivity$19(Audioplayer_1611213207_61e304d0d2 player) {
this.player = player;
}


@Override
public final void run() {
this.player.removeDialog(3);
Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
