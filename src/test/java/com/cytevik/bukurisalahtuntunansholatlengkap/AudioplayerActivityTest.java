/*
 * Robolectric tests drive AudioplayerActivity through its UI as a user would: open() starts the
 * activity and waits until the grid holds three track views, track() finds one of those views by
 * its text, and play() taps a track and waits for playback to begin. Every wait goes through
 * host.runUntil with a limit, and play() also uses host to reach AudioCacheService. The players
 * list is filled by a MediaPlayer create listener that play() registers, and later calls to play()
 * in the same test reuse it. TestAudioServer is opened only in the tests that need downloads to
 * succeed.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app run as a user runs it: opened, its tracks tapped and long-pressed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
    private final Host host = new Host();
    /**
     * Filled in creation order by the listener set in play(), so index 0 is the first MediaPlayer
     * created in this test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private AudioplayerActivity open() {
        AudioplayerActivity activity = Robolectric.setupActivity(AudioplayerActivity.class);
        // Three is the size of the app's playlist, as asserted in the first test, so every track
        // is laid out before a test looks for one.
        host.runUntil(() -> grid(activity).getChildCount() == 3, 10000);
        return activity;
    }

    private static RecyclerView grid(AudioplayerActivity activity) {
        // Relies on the grid being the first child of the content view; any other layout makes
        // this cast fail.
        return (RecyclerView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static View track(AudioplayerActivity activity, String title) {
        RecyclerView grid = grid(activity);
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Only children that are laid out are searched, so a track scrolled out of view is not
            // found.
            if (((TextView) grid.getChildAt(i)).getText().toString().equals(title)) return grid.getChildAt(i);
        }
        // The message is the title that was looked for.
        throw new AssertionError(title);
    }

    /** Taps the track and waits for it to play; returns the path of its cached file. */
    private String play(AudioplayerActivity activity, String title, String uri) {
        // Every data source reports a duration of 1000 and a preparation delay of 0, so prepare
        // finishes at once and playback can start without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Pausing the first player from an earlier play means isPlaying has to turn true again
        // after this click, rather than passing on the old state.
        if (!players.isEmpty()) players.get(0).pause();
        track(activity, title).performClick();
        host.runUntil(() -> !players.isEmpty() && players.get(0).isPlaying(), 10000);
        String path = host.service(AudioCacheService.class).getFilePath(uri);
        // The player must read the cached file, not the remote URI.
        assertEquals(DataSource.toDataSource(path), shadowOf(players.get(0)).getDataSource());
        return path;
    }

    @Test
    public void firstRunExpandsTheAppsPlaylistAndTheNextRunLoadsIt() {
        AudioplayerActivity first = open();
        assertEquals("Track 1", ((TextView) grid(first).getChildAt(0)).getText().toString());
        assertEquals(3, ((GridLayoutManager) grid(first).getLayoutManager()).getItemCount());
        // Waits for the playlist to be saved before finishing, so the second run has something to
        // load.
        host.runUntil(() -> PlaylistManager.readStatus(first) == PlaylistStatus.SAVED, 5000);
        first.finish();

        // Clearing the loaded playlist makes the next open read the saved one, which it reports as
        // FRESH.
        PlaylistManager.setLoadedPlaylist(null);
        AudioplayerActivity next = open();
        assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(next));
        assertEquals("Track 3", ((TextView) grid(next).getChildAt(2)).getText().toString());
    }

    @Test
    @Config(qualifiers = "large")
    public void onALargeScreenTheColumnsFollowTheGridsWidth() {
        ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).create();
        RecyclerView grid = grid(controller.get());
        int screenWidth = ScreenUtils.getScreenWidth(controller.get());
        // Three screens wide: cells of a third of that width come closest to half a screen at 6.
        grid.setLayoutParams(new FrameLayout.LayoutParams(3 * screenWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        controller.start().resume().visible();
        // Two is the span count before the grid's width is measured, so this waits for the first
        // recount.
        host.runUntil(() -> ((GridLayoutManager) grid.getLayoutManager()).getSpanCount() != 2, 5000);
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());

        // Detaching and re-adding the grid forces a second layout pass over the same width.
        ViewGroup content = (ViewGroup) grid.getParent();
        content.removeView(grid);
        content.addView(grid);
        host.runUntil(() -> grid.getChildCount() == 3 && !grid.isLayoutRequested(), 10000); // the playlist shown too
        assertEquals(6, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount()); // not more each time
    }

    @Test
    public void tappingATrackDownloadsAndPlaysItThenPlaysItFromTheCache() throws Exception {
        try (TestAudioServer server = new TestAudioServer()) {
            AudioplayerActivity activity = open();
            String path = play(activity, "Track 2", TestAudioServer.BASE + "track2.wav");
            // 5 * 4096 = 20480 bytes must be on disk after the first play.
            assertEquals(5 * 4096, new File(path).length());
            assertEquals("Track 2", activity.getTitle().toString());
            // A modification time of 0 marks the file: any new download would overwrite it and
            // change the time.
            new File(path).setLastModified(0);
            assertEquals(path, play(activity, "Track 2", TestAudioServer.BASE + "track2.wav"));
            assertEquals(0, new File(path).lastModified()); // not fetched again
        }
    }

    @Test
    public void withTheServerDownTheDownloadersMessageIsKept() {
        AudioplayerActivity activity = open();
        track(activity, "Track 1").performClick();
        host.runUntil(() -> activity.errorMessage != null, 10000);
        assertTrue(activity.errorMessage, activity.errorMessage.contains("Connection refused"));
    }

    /**
     * Replaces NetworkUtil.isAvailable so the activity sees no network.
     */
    @Implements(NetworkUtil.class)
    public static class ShadowNoNetwork {
        @Implementation
        protected static boolean isAvailable() {
            return false;
        }
    }

    /**
     * instrumentedPackages makes Robolectric instrument NetworkUtil, since the shadow can't take
     * effect otherwise.
     */
    @Test
    @Config(shadows = ShadowNoNetwork.class, instrumentedPackages = "com.cytevik.bukurisalahtuntunansholatlengkap.NetworkUtil")
    public void withNoNetworkTheNoNetworkMessageIsKept() {
        AudioplayerActivity activity = open();
        track(activity, "Track 1").performClick();
        host.runUntil(() -> activity.errorMessage != null, 10000);
        assertEquals(activity.getString(R.string.no_network), activity.errorMessage);
    }

    @Test
    public void longPressShowsTheTracksDetails() throws Exception {
        try (TestAudioServer server = new TestAudioServer()) {
            AudioplayerActivity activity = open();
            // Not cached yet: title and location only.
            track(activity, "Track 1").performLongClick();
            assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
            host.runUntil(() -> activity.showTrackDetails, 5000);
            // The artist is empty before caching, which leaves the trailing space.
            assertEquals("Track 1 " + TestAudioServer.BASE + "track1.wav ", activity.detailsTitle + " "
                    + activity.detailsLocation + " " + activity.detailsArtist);
            AlertDialog details = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(details.isShowing());
            details.dismiss();

            String path = play(activity, "Track 1", TestAudioServer.BASE + "track1.wav");
            // The metadata is registered under the cached path, so it is found only now that the
            // file exists.
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
            track(activity, "Track 1").performLongClick();
            host.runUntil(() -> activity.showTrackDetails, 5000);
            // The album is empty, hence the two spaces between artist and year.
            assertEquals("Artist  1999", activity.detailsArtist + " " + activity.detailsAlbum + " " + activity.detailsYear);
            // The earlier details reference shows the new message, so the activity updated the
            // same AlertDialog instead of making a new one.
            assertTrue(shadowOf(details).getMessage().toString().contains("Artist: Artist"));
            details.dismiss();

            // Makes the retriever throw for this source, which takes the error path: a toast, and
            // no details shown.
            ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());
            track(activity, "Track 1").performLongClick();
            host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 5000);
            assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
            assertFalse(activity.showTrackDetails);
            assertNull(shadowOf(activity).getDialogById(3)); // the loading dialog is closed
        }
    }
}
