package com.caldedex.orgenlampung;

final
class AudioplayerActivity$17 implements TrackInfoCallback {
final AudioplayerActivity player;
final AudioItem item;

AudioplayerActivity$17(AudioplayerActivity player, AudioItem item) {
super();
this.player = player;
this.item = item;
}


@Override
public final void onTrackInfo(TrackInfo trackinfo) {
this.player.removeDialog(3);
AudioplayerActivity.access$5300(this.player);
this.player.infoTitle = this.item.title;
// Without track info, album, artist and genre become empty. Title and source always come from the
// item. Dialog 2 opens only after every field is set.
if (trackinfo != null) {
this.player.infoAlbum = trackinfo.album;
this.player.infoArtist = trackinfo.artist;
this.player.infoGenre = trackinfo.genre;
}
else {
this.player.infoAlbum = "";
this.player.infoArtist = "";
this.player.infoGenre = "";
}
this.player.infoComment = "";
this.player.infoSource = this.item.source;
AudioplayerActivity.access$5100(this.player);
this.player.trackInfoReady = true;
AudioplayerActivity.access$5500(this.player);
this.player.showDialog(2);
}

}
