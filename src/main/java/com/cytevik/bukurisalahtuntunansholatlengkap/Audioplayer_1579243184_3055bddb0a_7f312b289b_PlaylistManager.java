/*
 * Loads, expands and saves a playlist on the service's worker queue, one intent at a time, and
 * reports each outcome as a local broadcast. Every status change goes both to a volatile field and
 * to private shared preferences, so the static helpers such as readStatus and isLoading can check
 * progress from any context, even with no instance running. The static current playlist is shared
 * with callers: a load sets it, an expand reads and replaces it, and a save writes it out, so
 * expand and save need it set first, by a load or by setCurrentPlaylist. A cancel request is
 * caught in onStartCommand on the main thread, which flags the running loader or expander at once
 * instead of waiting behind the queued work.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager extends IntentService {
    /**
     * Actions and broadcast names are built on this prefix, and getActionPrefix exposes it to
     * callers.
     */
    private static final String ACTION_PREFIX = "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243184_3055bddb0a_7f312b289b.PlaylistManager.";
    private static final String PREFS_NAME = "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243184_3055bddb0a_7f312b289b.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extra keys use a shorter prefix than actions and broadcasts, so receivers must match these
     * exact strings rather than anything built from ACTION_PREFIX.
     */
    private static final String EXTRA_PREFIX = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    @SuppressWarnings("FieldCanBeLocal")
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    // 1 hari dalam milidetik
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * These fields are volatile because onStartCommand and onDestroy touch them on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * Static and not volatile, so it outlives this service instance within the process and is
     * shared by every caller of the static accessors.
     */
    private static Playlist currentPlaylist;

    // Broadcaster lokal, digunakan untuk mengirim broadcast
    private LocalBroadcastManager broadcaster;

    /**
     * Returns UNKNOWN when the key was never written; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            String playlistStatusName =
                    prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            playlistStatus = PlaylistStatus.valueOf(playlistStatusName);
        }
        return playlistStatus;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand both helpers
     * return true.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING ||
                playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which only applies when the
     * age limit is above zero; an intent without this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    public Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager() {
        super("Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they can only run after onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so a save in progress can finish; the expander
        // below is still cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            // Menghentikan pemuatan playlist
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }

        // Menghentikan proses expanding daftar track
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so the stored status is already readable through readStatus
     * before the following broadcast goes out.
     */
    private void saveStatus(String key,
                            PlaylistStatus playlistStatus) {
        SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putString(key, playlistStatus.name());
        editor.commit();
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        saveStatus(STATUS_KEY, playlistStatus);
    }

    /**
     * Returns null on cancel, failure, stale data, a missing file or an I/O error; each case
     * except cancel also records a matching status for the caller to report.
     */
    private Playlist loadPlaylist(String filename,
                                  final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        try {
            long timeLoadingStarted = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load returns null and leaves the status as the caller set it; a failed
            // one sets ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (!loader.isCancelled()) setStatus(PlaylistStatus.ERROR_LOADING);
                return playlist; // null
            }
            long ageMillisecs = timeLoadingStarted - loader.timestamp;
            // Example: loading starts at 100000 ms and the file's timestamp is 40000 ms, so the
            // age is 60000 ms, well under the one-day default and accepted; a timestamp later than
            // the start time gives a negative age and is also treated as stale.
            if (maxAgeMillisecs > 0 && (ageMillisecs < 0L || ageMillisecs > maxAgeMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return playlist; // null
            }
            playlist = loader.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService hears of the playlist here, before onHandleIntent stores it as the
            // current playlist and sends its broadcast.
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException notFound) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioException) {
            ioException.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to
        // ERROR_SAVING plus an error broadcast.
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by one wrapping the playlist, so onDestroy and
            // onStartCommand act on the save rather than on an earlier load.
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        // broadcastError reports the status field, so setStatus has to run before it.
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is recorded before the filename is checked, so readers briefly see it even
            // for a request that then fails as ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            Playlist playlist = null;
            if (filename != null && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMillisecs);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // Pemuatan dibatalkan
            if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                // Cancellation is checked after loading and wins even over a successful load,
                // overwriting FRESH; the cancelled flag stays true for the rest of this service
                // instance.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {
                // Broadcast intent for playlist loaded
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast goes out, so receivers calling
                // getCurrentPlaylist see the new one.
                setCurrentPlaylist(playlist);
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(bcIntent);
            } else {
                Intent bcIntent = new Intent();
                bcIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers why nothing was loaded, such as STALE, NOT_FOUND or
                // ERROR_LOADING.
                bcIntent.putExtra(EXTRA_STATUS, status.name());
                bcIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(bcIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expand playlist yang ada saat ini
            // Hasilnya adalah objek playlist baru
            Playlist playlist = null;
            Playlist currentPlaylist = getCurrentPlaylist();
            // The id is captured once so the error broadcasts below can report it.
            String currentPlaylistId = currentPlaylist == null ? null : currentPlaylist.id;
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                // A missing extra gives 0, which is not a valid resource id; getStringArray then
                // throws Resources.NotFoundException, which nothing here catches.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Only an empty string is rejected here; a null filename passes, but savePlaylist
                // then rejects it and ends in ERROR_SAVING.
                boolean filenameValid = !"".equals(filename);
                boolean saveAfterExpanding = filenameValid && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // currentPlaylist == null diperiksa di atas
                    broadcastError(null, currentPlaylist.id);
                } else if (currentPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name, and the
                        // steps below copy its folder, title, description and track type.
                        expander =
                                new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        // currentPlaylist != null diperiksa di atas
                        expander.folder = currentPlaylist.folder;
                        expander.title = currentPlaylist.title;
                        expander.description = currentPlaylist.description;
                        expander.trackType = currentPlaylist.trackType;
                        // If this result is null, the branch below reports ERROR_EXPANDING.
                        playlist = expander.expand(files, titles, descriptions, trackTypes).getResult();
                    }
                }

                // Cancellation is checked again after expanding, because onStartCommand may cancel
                // the expander while expand runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // currentPlaylist == null diperiksa di atas
                    broadcastError(null, currentPlaylistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast intent for playlist expanded
                    Intent bcIntent = new Intent();
                    bcIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    bcIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(playlist);
                    bcIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(bcIntent);
                    // Simpan playlist baru
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // With no current playlist this ends as ERROR_SAVING through savePlaylist.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Pembatalan ditangani di onStartCommand
        }
    }

    @Override
    public int onStartCommand(final Intent intent,
                              int flags,
                              int startId) {
        // This runs on the main thread before the intent is queued, so cancelling reaches the
        // loader or expander already working; the cancel intent is still queued by super, and
        // onHandleIntent then does nothing with it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
