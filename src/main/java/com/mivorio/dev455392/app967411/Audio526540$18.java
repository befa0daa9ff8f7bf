package com.mivorio.dev455392.app967411;

final class Audio526540$18 implements Runnable {
	final Audio526540 activity;
	final AudioItem audioItem;

	Audio526540$18(Audio526540 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.clearDialogStrings();
		activity.clearTrackInfoDialogImage();
		activity.trackInfoTitle = audioItem.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.setDialogStrings();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
