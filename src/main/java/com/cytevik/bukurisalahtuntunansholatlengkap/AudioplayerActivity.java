/*
 * Shows the playlist's tracks in a two-column RecyclerView. A tapped track is fetched through
 * AudioLoader and played with one reused MediaPlayer; a long-pressed track's tags are read on a
 * worker thread. onCreate builds the grid, creates the loader on audio_cache.bin, listens for the
 * playlist broadcasts and asks PlaylistManager to load playlist.bin. When no saved playlist
 * exists, one is built from resource arrays; each loaded or expanded playlist refills the grid.
 * Load and tag results come back through listener and task objects that use this activity's
 * package-level methods and fields. onDestroy undoes the registration, the binding and the player.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's one screen: the playlist's tracks in a grid. A tap plays a track, a long press shows
 * its details.
 */
public class AudioplayerActivity extends Activity {
    static final String PLAYLIST_FILE = "playlist.bin";
    static final String AUDIO_CACHE_FILE = "audio_cache.bin";
    /**
     * Action names are this prefix followed by a name such as PLAYLIST_LOADED.
     */
    private static final String BROADCAST = PlaylistManager.getActionPrefix() + "broadcast.";

    /**
     * Package-level state that the load and track-info listeners set. The detail fields feed the
     * details dialog, and showTrackDetails is cleared when that dialog is dismissed.
     */
    String errorMessage;
    String detailsTitle;
    String detailsArtist;
    String detailsAlbum;
    String detailsYear;
    String detailsComment;
    String detailsLocation;
    boolean showTrackDetails;

    private final List<AudioItem> tracks = new ArrayList<>();
    private final TrackAdapter adapter = new TrackAdapter();
    private AudioLoader audioLoader;
    private MediaPlayer mediaPlayer;
    private AlertDialog detailsDialog;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ((BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction())) {
                // First run: the app's playlist is filled from its arrays and saved.
                Playlist playlist = new Playlist();
                playlist.id = PLAYLIST_FILE;
                playlist.title = getString(R.string.app_name);
                PlaylistManager.setLoadedPlaylist(playlist);
                // The four arrays hold each track's file, title, description and track type. When
                // PLAYLIST_EXPANDED arrives, the else branch fills the grid from the loaded
                // playlist.
                startService(PlaylistManager.createExpandIntent(AudioplayerActivity.this, PLAYLIST_FILE,
                        R.array.playlist_files, R.array.playlist_titles,
                        R.array.playlist_descriptions, R.array.playlist_track_types));
            } else {
                // PLAYLIST_LOADED and PLAYLIST_EXPANDED both replace the adapter's list with a
                // copy of the loaded playlist's tracks.
                tracks.clear();
                tracks.addAll(PlaylistManager.getLoadedPlaylist().tracks);
                adapter.notifyDataSetChanged();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        recyclerView.setAdapter(adapter);
        setContentView(recyclerView);
        // The loader binds the cache service here. A tap that comes before the connection is held
        // and sent once the service connects.
        audioLoader = new AudioLoader(this, AUDIO_CACHE_FILE);
        IntentFilter filter = new IntentFilter(BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(BROADCAST + "PLAYLIST_EXPANDED");
        filter.addAction(BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // The receiver is registered before the load is started, so the answer to the load cannot
        // arrive unheard.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        // Unregisters the loader's receiver and unbinds the cache service.
        audioLoader.release();
        if (mediaPlayer != null) mediaPlayer.release();
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Id 3 is the loading spinner that showTrackInfo opens, and id 2 builds the details
        // dialog.
        if (id == 3) {
            ProgressDialog loading = new ProgressDialog(this);
            loading.setMessage(getString(R.string.loading));
            return loading;
        }
        if (id == 2) {
            // The message starts empty and fillTrackDetails fills it. Activity caches a dialog
            // after its first creation, so on later shows the message is refreshed only by direct
            // fillTrackDetails calls.
            detailsDialog = new AlertDialog.Builder(this).setTitle(R.string.track_details).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            // The flag is cleared on dismissal, so it tells whether the details are on screen.
            detailsDialog.setOnDismissListener(dialog -> showTrackDetails = false);
            fillTrackDetails();
            return detailsDialog;
        }
        return super.onCreateDialog(id);
    }

    void loadTrack(AudioItem item) {
        // Each tap makes a new listener. AudioLoader keeps only one pending load, so a second tap
        // before the first answer drops the first tap's callback.
        audioLoader.load(item, new AudioLoadListener(this, item));
    }

    void playTrack(AudioItem item, AudioResult result) {
        try {
            // The one player is reused, and reset returns it to idle so a new source can be set
            // even during playback.
            if (mediaPlayer == null) mediaPlayer = new MediaPlayer();
            mediaPlayer.reset();
            mediaPlayer.setDataSource(result.path);
            // prepare blocks until the file is ready and runs on the UI thread. On IOException the
            // error goes to errorMessage and the title stays as it was.
            mediaPlayer.prepare();
            mediaPlayer.start();
            setTitle(item.title);
        } catch (IOException e) {
            errorMessage = e.toString();
        }
    }

    /**
     * Shows the loading dialog and reads the track's tags off the UI thread; the listeners then
     * show the details.
     */
    void showTrackInfo(AudioItem item) {
        showDialog(3);
        // The path is taken on the UI thread before the worker starts, and it is null when the
        // track has no downloaded file yet.
        String path = audioLoader.getCachedFile(item);
        new Thread(() -> {
            Runnable next;
            // With no file, the defaults task runs. With a file, the listener gets the tags, which
            // can be null when the file has none, and a read that throws runs the error task.
            // Every branch ends on the UI thread.
            if (path == null) {
                next = new TrackInfoDefaultsTask(this, item);
            } else {
                try {
                    TrackInfo info = readTrackInfo(path);
                    next = () -> new TrackInfoLoadListener(this, item).onTrackInfo(info);
                } catch (RuntimeException e) {
                    next = new TrackInfoErrorTask(this);
                }
            }
            runOnUiThread(next);
        }).start();
    }

    /**
     * Null when the file holds none of the tags.
     */
    private static TrackInfo readTrackInfo(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (artist == null && album == null && year == null) return null;
            TrackInfo info = new TrackInfo();
            // Once at least one tag exists, the missing ones become empty strings instead of null.
            info.artist = artist != null ? artist : "";
            info.album = album != null ? album : "";
            info.year = year != null ? year : "";
            return info;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }
    }

    /**
     * Closes the details of an earlier track if they are still open.
     */
    void dismissTrackDetails() {
        if (detailsDialog != null && detailsDialog.isShowing()) detailsDialog.dismiss();
    }

    /**
     * Puts the detail fields into the details dialog once it exists.
     */
    void fillTrackDetails() {
        if (detailsDialog != null) {
            // The format string takes its six arguments in this order: title, artist, album, year,
            // comment, location.
            detailsDialog.setMessage(getString(R.string.track_details_text, detailsTitle, detailsArtist,
                    detailsAlbum, detailsYear, detailsComment, detailsLocation));
        }
    }

    /**
     * An earlier load error no longer stands once the details of a track show.
     */
    void clearError() {
        errorMessage = null;
    }

    private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Each row is a plain TextView built in code, and its padding is in pixels.
            TextView view = new TextView(parent.getContext());
            view.setPadding(24, 24, 24, 24);
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            AudioItem item = tracks.get(position);
            TextView view = (TextView) holder.itemView;
            view.setText(item.title);
            // Listeners are set on every bind, so a recycled view always acts on the item it now
            // shows.
            view.setOnClickListener(v -> loadTrack(item));
            view.setOnLongClickListener(v -> {
                showTrackInfo(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }
}
