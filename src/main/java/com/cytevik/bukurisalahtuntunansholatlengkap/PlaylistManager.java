/*
 * Runs playlist requests one at a time on the IntentService worker thread: LOAD reads a playlist
 * file and checks its age, EXPAND builds a playlist from the loaded one plus four string-array
 * resources and may save it, and SAVE writes the loaded playlist to a file. Each step records a
 * PlaylistStatus in memory and in shared preferences, where the static queries read it, then sends
 * a local broadcast. The static loadedPlaylist feeds EXPAND and SAVE, so a successful LOAD or
 * setLoadedPlaylist must come first. CANCEL is handled on the main thread in onStartCommand
 * through the volatile fields.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its
 * worker thread and reports the results through local broadcasts.
 */
public class PlaylistManager extends IntentService {
	// Intent actions.
	private static final String ACTION_LOAD			= "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243178_4aad8a7f05_747f891f6a.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND		= "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243178_4aad8a7f05_747f891f6a.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE			= "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243178_4aad8a7f05_747f891f6a.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL		= "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243178_4aad8a7f05_747f891f6a.PlaylistManager.action.CANCEL";

	private static final String PKG				= "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243178_4aad8a7f05_747f891f6a"; // Namespace of actions, broadcasts and preferences.
	// Event types broadcast by service.
	private static final String ACTION_BROADCAST		= PKG + ".PlaylistManager.broadcast.";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * starts as UNKNOWN until the first setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and each save, so cancellation only reaches the loader of the current
	 * operation.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request on the main thread and checked by LOAD and EXPAND on the worker
	 * thread.
	 */
	private volatile boolean cancelled;

	/**
	 * The most recent Playlist loaded or expanded.
	 */
	private static Playlist loadedPlaylist;


	private static final String EXTRA_FILENAME = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_TITLES_RES_ID = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILES_RES_ID = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_STATUS = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.PLAYLIST_ID";

	public PlaylistManager() {
		super("Audioplayer_1579243178_4aad8a7f05_747f891f6a_PlaylistManager");
	}

	/**
	 * Creates an ACTION_LOAD Intent for the given file that accepts a
	 * Playlist of any age.
	 * 
	 * @return Intent.
	 */
	static Intent createLoadIntent(Context c, String filename) {
		// An explicit component intent, so only this service receives it.
		Intent i = new Intent(ACTION_LOAD, null, c, PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// Zero turns the age check in loadPlaylist off; an intent without this extra gets a
		// one-day limit in onHandleIntent.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Creates an ACTION_EXPAND Intent that fills the loaded Playlist from
	 * the four string-array resources and saves it to the given file.
	 * 
	 * @return Intent.
	 */
	static Intent createExpandIntent(Context c, String filename, int filesResId,
			int titlesResId, int descriptionsResId, int trackTypesResId) {
		Intent i = new Intent(ACTION_EXPAND, null, c, PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_FILES_RES_ID, filesResId);
		i.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
		i.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
		i.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
		// onHandleIntent still skips the save when the filename is empty.
		i.putExtra(EXTRA_SAVE_AFTER_EXPANDING, true);
		return i;
	}

	/**
	 * Load a Playlist from the given file.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs maximum age of the file; not checked if not positive.
	 * @return Playlist, or null if loading failed, was cancelled or the file is stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		try {
			// Taken before loading, so the age is measured against the time of the request.
			long now = System.currentTimeMillis();
			this.loader.load(this, filename);
			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				long age = now - this.loader.timestamp;
				// Example: with a limit of 86,400,000 and a file stamped 90,000,000 ms before now,
				// age exceeds the limit, the status becomes STALE and null is returned. A stamp
				// later than now also counts as stale.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					playlist = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist before onHandleIntent sends the
					// broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
			else if (this.loader.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		catch (FileNotFoundException fe) {
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Read the current status code from the SharedPreferences to expose it to 
	 * clients that are monitoring this Service.
	 * 
	 * @return status.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that putStatus writes, so any component of the app can
		// read the status without a service instance.
		SharedPreferences sp = ctx.getSharedPreferences(PKG + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			// A missing key yields UNKNOWN; a stored value is parsed with valueOf, so it must be
			// an enum constant name.
			if (sp.contains("STATUS"))
				status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Return the prefix of the action Strings used by this class.
	 * 
	 * @return String
	 */
	public static String getActionPrefix() {
		// Every action constant and broadcast action of this class starts with this prefix.
		return PKG + ".PlaylistManager.";
	}

	/**
	 * @return the loadedPlaylist
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * @param playlist the loadedPlaylist to set
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Determine if a Playlist is being expanded.
	 * 
	 * @param ctx
	 * @return boolean
	 */
	static boolean isExpanding(ContextWrapper ctx) {
		// Uses the persisted status, not the in-memory field.
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// All broadcasts depend on this, and onCreate runs before any intent is handled.
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, the loader holds the playlist being written, so it is not marked
		// cancelled.
		if (this.status != PlaylistStatus.SAVING)
			if (this.loader != null) {
				if (this.loader.isRunning() || this.loader.isPending()) {
					this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		if (this.expander != null)
			if (this.expander.isRunning() || this.expander.isPending())
				this.expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// Do we have a filename?
				if (filename == null || "".equals(filename)) {
					// A null or empty filename never reaches the loader; a null filename is left
					// out of the error broadcast.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation wins over a result: a playlist loaded in the meantime is
					// dropped and not stored.
					if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else { // Alert the UI clients.
						// A null result here means loadPlaylist set NOT_FOUND, STALE or
						// ERROR_LOADING.
						if (playlist == null) {
							Intent initialBroadcastIntent = new Intent();
							initialBroadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_NOT_LOADED");
							initialBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries the reason set by loadPlaylist.
							initialBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							initialBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							this.broadcastManager.sendBroadcast(initialBroadcastIntent);
						}
						else {
							Intent initialBroadcastIntent = new Intent();
							initialBroadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_LOADED");
							initialBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting so receivers calling getLoadedPlaylist
							// see the new playlist.
							loadedPlaylist = playlist;
							initialBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
							initialBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(initialBroadcastIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				// Read once into a local so a later setLoadedPlaylist cannot change the source
				// partway.
				Playlist source = loadedPlaylist;
				// Do we have a Playlist?
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// Captured so error broadcasts sent after expansion still name the source
				// playlist.
				String playlistId = source.id;

				// Missing resource ids default to 0.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: filename "" gives false whatever the extra says; filename "list.bin"
				// with the extra true gives true.
				final boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				// A cancel that arrived before this request ran skips expansion entirely.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
				}
				else { // Expand the Playlist.
					Resources res = this.getResources();
					// If no resources are available, playlist stays null and the request ends as
					// ERROR_EXPANDING.
					if (res != null) {
						// The new expander keeps the source id and title; the remaining metadata
						// is copied below.
						this.expander = new Playlist.PlaylistExpander(source.id, source.title);
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						this.expander.description = source.description;
						this.expander.author = source.author;
						this.expander.genre = source.genre;
						this.expander.coverArt = source.coverArt;
						playlist = this.expander.expand(files, titles, descriptions, trackTypes).getResult();
					}
				}
				// A cancel during expansion takes priority over any result.
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				}
				else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
					// Alert the UI clients.
					Intent initialBroadcastIntent = new Intent();
					initialBroadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_EXPANDED");
					initialBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					initialBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(initialBroadcastIntent);
					// The EXPANDED broadcast goes out before the save, which then moves the status
					// to SAVING and then SAVED or ERROR_SAVING.
					if (saveAfterExpanding)
						this.savePlaylist(playlist, filename);
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null loadedPlaylist ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(loadedPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand().
			}
		}
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Runs on the main thread before the intent is queued, so it reaches the operation now
			// running on the worker thread; the intent is still passed to super and later ignored
			// by onHandleIntent.
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (this.expander != null)
					this.expander.cancel();
				// Stopping the service leads to onDestroy, which repeats the cancel checks.
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Save the Playlist to the given file and broadcast the result.
	 * 
	 * @param playlist
	 * @param binaryFile
	 */
	private void savePlaylist(Playlist playlist, String binaryFile) {
		// A null playlist or a missing or empty filename falls through to the ERROR_SAVING path
		// below.
		if (playlist != null && binaryFile != null && !"".equals(binaryFile)) {
			setStatus(PlaylistStatus.SAVING);
			// Wraps the playlist for writing and replaces the loader field, which onDestroy and
			// onStartCommand consult.
			this.loader = new Playlist.PlaylistLoader(playlist);
			try {
				this.loader.save(this, binaryFile);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(binaryFile);
				// Returning skips the error path that follows.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached on invalid input or after an IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(binaryFile, null);
	}

	/**
	 * Set the in-memory status value, and make it available to read from the
	 * SharedPreferences by way of readStatus().
	 * 
	 * @param value
	 */
	private void setStatus(PlaylistStatus value) {
		// The in-memory value is what broadcastError reports, so setStatus must run before each
		// error broadcast.
		this.status = value;
		putStatus("STATUS", value);
	}

	private void broadcastSaved(String filename) {
		Intent initialBroadcastIntent = new Intent();
		initialBroadcastIntent.setAction(ACTION_BROADCAST + "PLAYLIST_SAVED");
		initialBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		initialBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(initialBroadcastIntent);
	}

	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = this.getSharedPreferences(PKG + ".PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor et = sp.edit();
			if (et != null) {
				et.putString(key, value.name());
				// commit writes synchronously, so readStatus sees the new value once setStatus
				// returns.
				et.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent initialBroadcastIntent = new Intent();
		initialBroadcastIntent.setAction(ACTION_BROADCAST + "ERROR");
		initialBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is always present; filename and playlist id are added only when
		// non-null.
		initialBroadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null)
			initialBroadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			initialBroadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(initialBroadcastIntent);
	}

	/**
	 * Determine if a Playlist is being loaded or expanded.
	 * 
	 * @param ctx
	 * @return boolean
	 */
	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Reads the persisted status, so it answers without a service instance.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Determine if a Playlist is being saved or expanded.
	 * 
	 * @param ctx
	 * @return boolean
	 */
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
