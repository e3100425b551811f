package com.caldedex.orgenlampung;

import android.widget.Toast;

final
class AudioplayerActivity$19 implements Runnable {
final AudioplayerActivity player;

AudioplayerActivity$19(AudioplayerActivity player) {
super();
this.player = player;
}


@Override
public final void run() {
this.player.removeDialog(3);
// Drops dialog 3 and shows a long toast; info fields stay unchanged.
Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
}
}
