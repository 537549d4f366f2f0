package com.cytevik.bukurisalahtuntunansholatlengkap;

/**
 * Opens the same details dialog with only the item's title and location set. Every other detail
 * field is emptied, which clears values left from earlier tracks.
 */
final class TrackInfoDefaultsTask implements Runnable {
	private final AudioItem audioItem;
	private final AudioplayerActivity outer;

	TrackInfoDefaultsTask(AudioplayerActivity outer, 
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void run() {
		// Close the loading dialog.
		outer.removeDialog(3);
		outer.dismissTrackDetails();
		outer.clearError();

		// Fill the track details with default values.
		outer.detailsTitle = audioItem.title;
		outer.detailsArtist = "";
		outer.detailsAlbum = "";
		outer.detailsYear = "";
		outer.detailsComment = "";
		outer.detailsLocation = audioItem.location;
		outer.fillTrackDetails();
		outer.showTrackDetails = true;
		// Show the track details dialog.
		outer.showDialog(2);
	}
}
