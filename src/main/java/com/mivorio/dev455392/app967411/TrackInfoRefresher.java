/*
 * Replaces the loading dialog with the show-metadata dialog for an item without fetched metadata.
 * Only the title and description are filled; every other track field is blanked.
 */
package com.mivorio.dev455392.app967411;

final class TrackInfoRefresher implements Runnable {

	final Audio526643 owner;
	final AudioItem item;

	TrackInfoRefresher(Audio526643 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(AudioListScreen.DIALOG_LOAD_METADATA);
		owner.clearDialogStrings();
		owner.clearTrackInfoDialogImage();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// All fields are assigned before setDialogStrings, so no value from a previous track can
		// remain.
		owner.setDialogStrings();
		owner.showingTrackInfo = true;
		owner.showDialog(AudioListScreen.DIALOG_SHOW_METADATA);
	}

}
