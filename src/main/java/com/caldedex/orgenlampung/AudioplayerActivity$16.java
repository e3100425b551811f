package com.caldedex.orgenlampung;

final
class AudioplayerActivity$16 implements LoadCallback.LoadListener {
final AudioplayerActivity player;
final AudioItem item;

AudioplayerActivity$16(AudioplayerActivity player, AudioItem item) {
super();
this.player = player;
this.item = item;
}


@Override
public final void onResult(StreamResult result) {
AudioplayerActivity.access$3300(this.player, this.item, result);
}

@Override
public final void onStatus(String s, int i) {
// Only status codes -3 and -1 store the message; other codes are ignored.
if ((i == -3) || (i == -1)) {
this.player.streamErrorMessage = s;
}
}

}
