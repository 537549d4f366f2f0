/*
 * Runnable for a failed track-info lookup: removes the activity's loading dialog and shows a long
 * toast with the unable_to_get_track_info string.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	private final AudioplayerActivity outer;

	TrackInfoErrorTask(AudioplayerActivity outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Close the loading dialog.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
