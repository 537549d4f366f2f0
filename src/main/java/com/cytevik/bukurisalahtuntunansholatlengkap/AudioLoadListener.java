/*
 * Bridges an AudioLoader callback to AudioplayerActivity for one AudioItem: a successful load
 * starts playback of that item, and some errors leave their message in the activity's errorMessage
 * field.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

final class AudioLoadListener implements AudioLoader.LoadCallback {
	private final AudioItem audioItem;
	private final AudioplayerActivity outer;

	AudioLoadListener(AudioplayerActivity outer, 
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onLoaded(AudioResult result) {
		outer.playTrack(audioItem, result);
	}
	@Override
	public final void onError(String message, int cause) {
		// Only causes -3 and -1 keep the message.
		if (cause == -3 || cause == -1) {
			// Other causes leave any earlier message unchanged.
			outer.errorMessage = message;
		}
	}
}
