package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.util.Log;

/**
 * The hooks the playlist services call when a playlist is ready for playback.
 */
final class AudioService {
    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist playlist) {
        Log.i("AudioService", "Playlist loaded: " + playlist.id + ", " + playlist.tracks.size() + " tracks");
    }

    static void onPlaylistExpanded(Playlist playlist) {
        Log.i("AudioService", "Playlist expanded: " + playlist.id + ", " + playlist.tracks.size() + " tracks");
    }
}
