/*
 * Tests drive the two playlist services by starting them with intents and reading the first
 * broadcast each start ends with. setUp collects every matching broadcast into received, and run
 * clears that list, starts one intent, waits, and reduces the first intent to "EVENT STATUS".
 * playlist and fields build a playlist with a distinct value in every field and flatten it, so
 * whole playlists compare as string arrays and show which fields a service keeps. The services'
 * loaded playlists are static state that tests set and read between starts.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Both playlist services, started by intent as the host starts them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extras for both services are written under this one prefix, including those sent to TWIN.
     */
    private static final String EXTRA = "com.cytevik.bukurisalahtuntunansholatlengkap.PlaylistManager.extra.";
    /**
     * intent compares against this class by identity to pick the action prefix.
     */
    private static final Class<?> TWIN = Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.class;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * run clears this before each start, so index 0 is always the first broadcast of that start.
     */
    private final List<Intent> received = new ArrayList<>();
    private Host host;

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter();
        // Two prefixes times five events gives ten actions, such as prefix + "broadcast.ERROR".
        for (String prefix : new String[] {PlaylistManager.getActionPrefix(),
                Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.getActionPrefix()}) {
            for (String event : new String[] {"PLAYLIST_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "ERROR"}) {
                filter.addAction(prefix + "broadcast." + event);
            }
        }
        AudioCacheServiceTest.record(filter, received);
    }

    /**
     * The action is prefix + "action." + action, and the component is set explicitly; FILENAME is
     * put even when null, as CANCEL passes it.
     */
    private static Intent intent(Class<?> service, String action, String filename) {
        String prefix = service == TWIN ? Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.getActionPrefix()
                : PlaylistManager.getActionPrefix();
        Intent intent = new Intent(prefix + "action." + action, null, RuntimeEnvironment.getApplication(), service);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    private static Intent expandIntent(Class<?> service, String filename) {
        // SAVE_AFTER_EXPANDING makes a successful expansion broadcast PLAYLIST_SAVED after
        // PLAYLIST_EXPANDED, which is why tests wait for a second entry.
        return intent(service, "EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * Starts the intent and returns the broadcast it ends with: "EVENT STATUS".
     */
    private String run(Intent intent) {
        received.clear();
        app.startService(intent);
        // If nothing arrives within the 5000 passed here, received stays empty and get(0) throws.
        host.runUntil(() -> !received.isEmpty(), 5000);
        Intent result = received.get(0);
        String action = result.getAction();
        // For example, an action ending ".PLAYLIST_NOT_LOADED" with STATUS "NOT_FOUND" gives
        // "PLAYLIST_NOT_LOADED NOT_FOUND"; a missing STATUS concatenates as "null".
        return action.substring(action.lastIndexOf('.') + 1) + " " + result.getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist playlist() {
        Playlist playlist = new Playlist();
        playlist.id = "id";
        playlist.name = "name";
        playlist.title = "title";
        playlist.description = "description";
        playlist.author = "author";
        playlist.genre = "genre";
        playlist.coverArt = "cover";
        playlist.folder = "folder";
        playlist.trackType = "type";
        return playlist;
    }

    /**
     * String.valueOf turns null fields into "null", and each track adds
     * title|location|description|trackType, so the array has nine entries plus one per track.
     */
    private static String[] fields(Playlist p) {
        List<String> fields = new ArrayList<>(List.of(String.valueOf(p.id), String.valueOf(p.name), String.valueOf(p.title),
                String.valueOf(p.description), String.valueOf(p.author), String.valueOf(p.genre),
                String.valueOf(p.coverArt), String.valueOf(p.folder), String.valueOf(p.trackType)));
        for (AudioItem item : p.tracks) {
            fields.add(item.title + "|" + item.location + "|" + item.description + "|" + item.trackType);
        }
        return fields.toArray(new String[0]);
    }

    @Test
    public void firstRunExpandsAndSavesTheAppsPlaylistAndTheNextRunLoadsIt() {
        // No file named "list" exists yet, so the load ends NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(PlaylistManager.createLoadIntent(app, "list")));
        // The expansion starts from this playlist, so its id, title, description, author, genre
        // and cover survive into the result.
        PlaylistManager.setLoadedPlaylist(playlist());
        assertEquals("PLAYLIST_EXPANDED null", run(PlaylistManager.createExpandIntent(app, "list",
                R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types)));
        // Waiting for a second broadcast catches the PLAYLIST_SAVED that follows the expansion.
        host.runUntil(() -> received.size() == 2, 5000);
        assertEquals("Playlist expanded: id, 3 tracks", ShadowLog.getLogsForTag("AudioService").get(0).msg);
        assertEquals(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
        Playlist expanded = PlaylistManager.getLoadedPlaylist();
        // name, folder and trackType come back "null", and the three tracks point under
        // TestAudioServer.BASE.
        assertArrayEquals(new String[] {"id", "null", "title", "description", "author", "genre", "cover", "null", "null",
                "Track 1|" + TestAudioServer.BASE + "track1.wav|A low tone|audio",
                "Track 2|" + TestAudioServer.BASE + "track2.wav|A middle tone|audio",
                "Track 3|" + TestAudioServer.BASE + "track3.wav|A high tone|audio"}, fields(expanded));

        // The load now reads the file saved after expansion and must match it field for field.
        assertEquals("PLAYLIST_LOADED null", run(PlaylistManager.createLoadIntent(app, "list")));
        assertArrayEquals(fields(expanded), fields(PlaylistManager.getLoadedPlaylist()));
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
    }

    @Test
    public void saveWritesTheLoadedPlaylistWhole() {
        Playlist playlist = playlist();
        playlist.tracks.add(new AudioItem("a", "b"));
        PlaylistManager.setLoadedPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED null", run(intent(PlaylistManager.class, "SAVE", "saved")));
        // Clearing the static playlist makes the following load prove it came from the file.
        PlaylistManager.setLoadedPlaylist(null);
        assertEquals("PLAYLIST_LOADED null", run(PlaylistManager.createLoadIntent(app, "saved")));
        assertArrayEquals(fields(playlist), fields(PlaylistManager.getLoadedPlaylist()));
    }

    @Test
    public void failuresEndWithTheirStatus() throws Exception {
        // With no playlist set in this test, saving fails, expanding "none" fails, and an empty
        // filename fails loading.
        assertEquals("ERROR ERROR_SAVING", run(intent(PlaylistManager.class, "SAVE", "none")));
        assertEquals("ERROR ERROR_EXPANDING", run(expandIntent(PlaylistManager.class, "none")));
        assertEquals("ERROR ERROR_LOADING", run(intent(PlaylistManager.class, "LOAD", "")));
        PlaylistManager.setLoadedPlaylist(playlist());
        // A null filename still fails saving even though a playlist is now set.
        assertEquals("ERROR ERROR_SAVING", run(intent(PlaylistManager.class, "SAVE", null)));
        assertEquals("PLAYLIST_SAVED null", run(intent(PlaylistManager.class, "SAVE", "old")));
        // Sleeping 5 ms makes the file saved just before older than a MAX_AGE_MILLISECS of 1, so
        // the load reports STALE.
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE",
                run(intent(PlaylistManager.class, "LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // An empty "junk" file exists, so both services find it but fail to read it: ERROR_LOADING
        // instead of NOT_FOUND.
        app.openFileOutput("junk", Context.MODE_PRIVATE).close();
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(PlaylistManager.createLoadIntent(app, "junk")));
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", run(intent(TWIN, "LOAD", "junk")));
    }

    @Test
    public void afterCancelLoadsAndExpansionsEndCancelled() {
        PlaylistManager.setLoadedPlaylist(playlist());
        // The cancel start is not awaited; the load and expansion after it must end
        // CANCELLED_LOADING and CANCELLED_EXPANDING.
        app.startService(intent(PlaylistManager.class, "CANCEL", null));
        assertEquals("ERROR CANCELLED_LOADING", run(PlaylistManager.createLoadIntent(app, "list")));
        assertEquals("ERROR CANCELLED_EXPANDING", run(expandIntent(PlaylistManager.class, "list")));
    }

    @Test
    public void theTwinServiceKeepsFolderAndTrackTypeAndCancelsToo() {
        // No "twin" file exists yet, so the first load ends NOT_FOUND.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", run(intent(TWIN, "LOAD", "twin")));
        Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("PLAYLIST_EXPANDED null", run(expandIntent(TWIN, "twin")));
        assertEquals("Playlist expanded: id, 3 tracks", ShadowLog.getLogsForTag("AudioService").get(0).msg);
        host.runUntil(() -> received.size() == 2, 5000);
        assertEquals("PLAYLIST_LOADED null", run(intent(TWIN, "LOAD", "twin")));
        Playlist loaded = Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.getCurrentPlaylist();
        // Only the nine header fields are compared; this service keeps folder and trackType but
        // returns name, author, genre and coverArt as "null".
        assertArrayEquals(new String[] {"id", "null", "title", "description", "null", "null", "null", "folder", "type"},
                Arrays.copyOf(fields(loaded), 9));
        assertEquals(3, loaded.tracks.size());

        // Cancelling this service turns its following load into CANCELLED_LOADING as well.
        app.startService(intent(TWIN, "CANCEL", null));
        assertEquals("ERROR CANCELLED_LOADING", run(intent(TWIN, "LOAD", "twin")));
    }

    @Test
    public void otherComponentsReadTheStatusFromPreferences() {
        // Nothing has been written to the preferences yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, PlaylistManager.readStatus(app));
        String[] names = {"com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243178_4aad8a7f05_747f891f6a.PlaylistManager",
                "com.cytevik.bukurisalahtuntunansholatlengkap.Audioplayer_1579243184_3055bddb0a_7f312b289b.PlaylistManager"};
        for (PlaylistStatus status : PlaylistStatus.values()) {
            for (String name : names) {
                // Each status goes under key "STATUS" in both preference files, and commit writes
                // it before the reads below.
                app.getSharedPreferences(name, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            }
            boolean loading = status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
            boolean saving = status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
            // For example, EXPANDING expects "EXPANDING true true true", LOADING "LOADING false
            // true false" and SAVING "SAVING false false true".
            String expected = status + " " + (status == PlaylistStatus.EXPANDING) + " " + loading + " " + saving;
            assertEquals(expected, PlaylistManager.readStatus(app) + " " + PlaylistManager.isExpanding(app) + " "
                    + PlaylistManager.isLoadingOrExpanding(app) + " " + PlaylistManager.isSavingOrExpanding(app));
            // The second service's isLoading and isSaving must agree with the first service's
            // isLoadingOrExpanding and isSavingOrExpanding for every status.
            assertEquals(expected, Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.readStatus(app) + " "
                    + Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.isExpanding(app) + " "
                    + Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.isLoading(app) + " "
                    + Audioplayer_1579243184_3055bddb0a_7f312b289b_PlaylistManager.isSaving(app));
        }
    }
}
