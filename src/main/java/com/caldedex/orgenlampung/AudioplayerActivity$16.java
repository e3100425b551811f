package com.caldedex.orgenlampung;

final
class AudioplayerActivity$16 implements StreamLoader.LoadListener {
final Audioplayer_1611213207_61e304d0d2 player;
final AudioItem item;

AudioplayerActivity$16(Audioplayer_1611213207_61e304d0d2 player, AudioItem item) {
super();
this.player = player;
this.item = item;
}


@Override
public final void onLoaded(StreamResult result) {
this.player.onStreamLoaded(this.item, result);
}

@Override
public final void onStatus(String s, int i) {
// Only status codes -3 and -1 store the message; other codes are ignored.
if ((i == -3) || (i == -1)) {
this.player.errorMessage = s;
}
}

}
