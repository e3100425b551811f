package com.caldedex.orgenlampung;

final
class AudioplayerActivity$18 implements Runnable {
final AudioplayerActivity player;
final AudioItem item;

AudioplayerActivity$18(AudioplayerActivity player, AudioItem item) {
super();
this.player = player;
this.item = item;
}


@Override
public final void run() {
// Fills title and source from the item and blanks the rest. Unlike the track-info callback,
// access$5500 runs before trackInfoReady is set.
this.player.removeDialog(3);
AudioplayerActivity.access$5300(this.player);
AudioplayerActivity.access$5500(this.player);
this.player.infoTitle = this.item.title;
this.player.infoAlbum = "";
this.player.infoArtist = "";
this.player.infoGenre = "";
this.player.infoComment = "";
this.player.infoSource = this.item.source;
AudioplayerActivity.access$5100(this.player);
this.player.trackInfoReady = true;
this.player.showDialog(2);
}
}
