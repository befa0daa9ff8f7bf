/*
 * Fills the owner's track-info fields when metadata arrives, then replaces the loading dialog with
 * the show-metadata dialog. Title and description always come from the item. Artist, album and
 * year come from the result, or are blank when it is null, and the Shoutcast field is always
 * blank.
 */
package com.mivorio.dev455392.app967411;

final class TrackInfoCallback implements TrackInfoListener {

	final Audio526643 owner; final AudioItem item;
	
	TrackInfoCallback(Audio526643 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(AudioListScreen.DIALOG_LOAD_METADATA);
		owner.clearDialogStrings();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// setDialogStrings runs only after every field is assigned, so it picks up this track's
		// values.
		owner.setDialogStrings();
		owner.showingTrackInfo = true;
		owner.clearTrackInfoDialogImage();
		owner.showDialog(AudioListScreen.DIALOG_SHOW_METADATA);
	}
	
}
