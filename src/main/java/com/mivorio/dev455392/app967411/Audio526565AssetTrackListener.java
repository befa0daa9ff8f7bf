/*
 * Fills Audio526565's track-info fields from an asset's TrackInfo and then opens the metadata
 * dialog, in the same steps as the nested listener in Audio526540.
 */
package com.mivorio.dev455392.app967411;

final class Audio526565AssetTrackListener implements TrackInfoListener {
	final Audio526565 activity;
	final AudioItem audioItem;

	Audio526565AssetTrackListener(Audio526565 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		activity.removeDialog(Audio526565.DIALOG_LOAD_METADATA);
		activity.clearDialogStrings();
		activity.trackInfoTitle = audioItem.title;
		// A null TrackInfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if(trackInfo != null) {
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoYear = trackInfo.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Title, description and the blank Shoutcast field never come from the tags.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.setDialogStrings();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoDialogImage();
		activity.showDialog(Audio526565.DIALOG_SHOW_METADATA);
	}
}
