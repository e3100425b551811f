/*
 * Stream load listener that is tied to one player and one item and passes each finished load to
 * the player's onStreamLoaded with that item.
 */
package com.caldedex.orgenlampung;

final
class AudioplayerActivity$16 implements StreamLoader.LoadListener {
final Audioplayer_1611213207_61e304d0d2 player;
final AudioItem item;

AudioplayerActivity$16(Audioplayer_1611213207_61e304d0d2 player, AudioItem item) {
this.player = player;
this.item = item;
}


@Override
public final void onLoaded(StreamResult result) {
this.player.onStreamLoaded(this.item, result);
}

@Override
public final void onStatus(String message, int status) {
// Only status -3 or -1 stores the message as the player's errorMessage. Any other status is
// ignored.
if ((status == -3) || (status == -1)) {
this.player.errorMessage = message;
}
}

}
