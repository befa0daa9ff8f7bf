package com.mivorio.dev455392.app967411;

final class AudioItemCallback implements HtmlFetchTask.TrackListener {

	final Audio526643 owner;
	final AudioItem item;
	
	AudioItemCallback(Audio526643 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadata(IcyMetadata icyMetadata) {
		Audio526643.access$3300(owner, item, icyMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 store the returned html on the owner; all other errors are
		// ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = html;
		}
	}
	
}
