package com.caldedex.orgenlampung;

final
class AudioplayerActivity$17 implements ResultCallback {
final Audioplayer_1611213207_61e304d0d2 player;
final AudioItem item;

AudioplayerActivity$17(Audioplayer_1611213207_61e304d0d2 player, AudioItem item) {
this.player = player;
this.item = item;
}


@Override
public final void onResult(TrackInfo trackinfo) {
this.player.removeDialog(3);
this.player.stopTrackInfoLookup();
this.player.infoTitle = this.item.title;
// Without track info, album, artist and genre become empty. Title and description always come from the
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
this.player.infoDescription = this.item.description;
this.player.updateTrackInfo();
this.player.showTrackInfo = true;
this.player.prepareTrackInfoDialog();
this.player.showDialog(2);
}

}
