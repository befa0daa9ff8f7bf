/*
 * Passes track metadata from an HtmlFetchTask to an Audio526565 activity for one audio item, and
 * stores the HTML reported with certain status codes in that activity.
 */
package com.mivorio.dev455392.app967411;

final class Audio526565LiveTrackListener implements HtmlFetchTask.TrackListener {
	final Audio526565 activity;
	final AudioItem audioItem;

	Audio526565LiveTrackListener(Audio526565 activity, AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfoReceived(IcyMetadata icyMetadata) {
		activity.showTrackInfo(audioItem, icyMetadata);
	}


	@Override
	public final void onStatus(String html, int statusCode) {
		// remember the text reported with status -3 or -1
		if(statusCode == -3 || statusCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
