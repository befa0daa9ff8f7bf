/*
 * Passes track metadata from an HTML fetch to the owner's showTrackInfo for the bound item, and
 * keeps the HTML of fetches that report error code -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev455392.app967411;

final class AudioItemCallback implements HtmlFetchTask.TrackListener {

	final Audio526643 owner;
	final AudioItem item;
	
	AudioItemCallback(Audio526643 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoReceived(IcyMetadata icyMetadata) {
		owner.showTrackInfo(item, icyMetadata);
	}

	@Override
	public final void onStatus(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
	
}
