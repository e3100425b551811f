package com.caldedex.orgenlampung;

final
class AudioplayerActivity$18 implements Runnable {
final Audioplayer_1611213207_61e304d0d2 player;
final AudioItem item;

AudioplayerActivity$18(Audioplayer_1611213207_61e304d0d2 player, AudioItem item) {
this.player = player;
this.item = item;
}


@Override
public final void run() {
// Fills title and description from the item and blanks the rest. Unlike the track-info callback,
// prepareTrackInfoDialog runs before showTrackInfo is set.
this.player.removeDialog(3);
this.player.stopTrackInfoLookup();
this.player.prepareTrackInfoDialog();
this.player.infoTitle = this.item.title;
this.player.infoAlbum = "";
this.player.infoArtist = "";
this.player.infoGenre = "";
this.player.infoComment = "";
this.player.infoDescription = this.item.description;
this.player.updateTrackInfo();
this.player.showTrackInfo = true;
this.player.showDialog(2);
}
}
