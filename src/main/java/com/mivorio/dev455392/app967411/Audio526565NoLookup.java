/*
 * Shows Audio526565's metadata dialog with only the item's title and description and every tag
 * field blank, after dismissing the loading dialog.
 */
package com.mivorio.dev455392.app967411;

final class Audio526565NoLookup implements Runnable {
	final Audio526565 activity;
	final AudioItem audioItem;

	Audio526565NoLookup(Audio526565 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio526565.DIALOG_LOAD_METADATA);
		activity.clearDialogStrings();
		// The image is cleared before the fields are set, so no picture from an earlier track
		// remains.
		activity.clearTrackInfoDialogImage();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.setDialogStrings();
		activity.showingTrackInfo = true;
		activity.showDialog(Audio526565.DIALOG_SHOW_METADATA);
	}
}
