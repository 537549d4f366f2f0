package com.cytevik.bukurisalahtuntunansholatlengkap;

interface TrackInfoCallback {
	void onTrackInfo(TrackInfo info);
}
