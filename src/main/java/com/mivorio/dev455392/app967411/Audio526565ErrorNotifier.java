/*
 * Runnable that dismisses Audio526565's loading dialog and shows a long toast saying the track
 * info is unavailable; no track fields change.
 */
package com.mivorio.dev455392.app967411;

import android.widget.Toast;

final class Audio526565ErrorNotifier implements Runnable {
	final Audio526565 activity;

	Audio526565ErrorNotifier(Audio526565 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio526565.DIALOG_LOAD_METADATA);
		Toast toast = Toast.makeText(
						activity,
						R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG);
		toast.show();
	}
}
