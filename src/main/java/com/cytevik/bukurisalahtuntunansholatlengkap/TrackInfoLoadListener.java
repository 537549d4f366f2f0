/*
 * Receives track info for one AudioItem and fills the activity's detail fields, taking title and
 * location from the item and artist, album and year from the info, then shows the details dialog.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

final class TrackInfoLoadListener implements TrackInfoCallback {
	private final AudioItem audioItem;
	private final AudioplayerActivity outer;

	TrackInfoLoadListener(AudioplayerActivity outer, 
			AudioItem audioItem) {
		this.outer = outer;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Close the loading dialog.
		outer.removeDialog(3);
		outer.dismissTrackDetails();

		outer.detailsTitle = this.audioItem.title;
		// A null info blanks the three fields instead of failing.
		if (info != null) {
			outer.detailsArtist = info.artist;
			outer.detailsAlbum = info.album;
			outer.detailsYear = info.year;
		}
		else {
			outer.detailsArtist = "";
			outer.detailsAlbum = "";
			outer.detailsYear = "";
		}
		
		outer.detailsComment = "";
		outer.detailsLocation = this.audioItem.location;
		outer.fillTrackDetails();
		outer.showTrackDetails = true;
		outer.clearError();
		// Show the track details dialog.
		outer.showDialog(2);
	}
}
