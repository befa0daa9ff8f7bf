package com.mivorio.dev455392.app967411;

import android.widget.Toast;

final class TrackInfoErrorNotifier implements Runnable {

	final Audio526643 owner;

	TrackInfoErrorNotifier(Audio526643 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The loading dialog is removed first, then the failure is shown as a long toast.
		owner.removeDialog(AudioListScreen.DIALOG_LOAD_METADATA);
		Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
		toast.show();
	}

}
