package com.cytevik.bukurisalahtuntunansholatlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.cytevik.bukurisalahtuntunansholatlengkap.";
    private static final String TRACK = TestAudioServer.BASE + "track1.wav";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private TestAudioServer server;
    private Host host;
    private AudioCacheService service;
    private AudioCacheControl control;

    @Before
    public void setUp() throws Exception {
        server = new TestAudioServer();
        host = new Host();
        IntentFilter filter = new IntentFilter();
        for (String event : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "STATUS_CHANGE",
                "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + event);
        }
        record(filter, received);
        service = host.service(AudioCacheService.class);
        control = ((LocalBinder<AudioCacheControl>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
        control.setCurrentFile("first");
        runUntil("ERROR"); // "first" has no file yet
        received.clear();
    }

    /**
     * Keeps each local broadcast that matches the filter's actions.
     */
    static void record(IntentFilter filter, List<Intent> received) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent runUntil(String event) {
        String action = PREFIX + "AudioCache.broadcast." + event;
        host.runUntil(() -> received.stream().anyMatch(i -> i.getAction().equals(action)), 10000);
        return received.stream().filter(i -> i.getAction().equals(action)).findFirst().get();
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
        }
        return statuses;
    }

    private Intent command(String action, String extra, String value) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        return intent.putExtra(PREFIX + "extra." + extra, value);
    }

    @Test
    public void downloadIntentFetchesTheFileNotifiesAndAutoplays() {
        Intent download = command("DOWNLOAD", "FROM_URI", TRACK).putExtra(PREFIX + "extra.AUTOPLAY", true)
                .putExtra(PREFIX + "extra.AUTOPLAY_INTENT",
                        PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(download);
        String path = runUntil("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");

        runUntil("DOWNLOADING");
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertEquals(5 * 4096, new File(path).length());
        assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // What bound clients read of it.
        assertTrue(control.isTracked(TRACK) && control.hasCachedFile(TRACK));
        assertEquals(path, control.getFilePath(TRACK));
        assertEquals(new File(control.getCacheDirectory(), control.getFileName(TRACK)).getPath(), path);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, control.getCacheItem(TRACK).status);

        received.clear();
        assertTrue(control.downloadFile(TRACK));
        assertEquals(path, runUntil("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertTrue(shadowOf(service).isForegroundStopped()); // nothing to download, no notification
    }

    @Test
    public void failedDownloadsEndInErrorWithTheDownloadersMessage() {
        String[][] cases = {{"missing.wav", "404"}, {"page.html", "text/html"}};
        for (String[] c : cases) {
            received.clear();
            String uri = TestAudioServer.BASE + c[0];
            control.downloadFile(uri);
            String message = runUntil("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(c[1]));
            assertEquals(CacheItem.CacheStatus.ERROR, control.getCacheItem(uri).status);
            assertFalse(control.hasCachedFile(uri));
        }
    }

    @Test
    public void cancelDownloadStopsTheDownloadUnderWay() {
        String uri = TestAudioServer.BASE + "slow.wav";
        control.downloadFile(uri);
        runUntil("DOWNLOADING");
        control.cancelDownload(uri);
        host.runUntil(() -> control.getCacheItem(uri).status == CacheItem.CacheStatus.CANCELLED, 4000);
        assertFalse(new File(control.getCacheDirectory(), control.getFileName(uri)).exists());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() {
        control.downloadFile(TRACK);
        String path = runUntil("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        app.startService(command("DELETE", "FROM_URI", TRACK));
        assertEquals(path, runUntil("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(control.hasCachedFile(TRACK));
    }

    @Test
    public void saveCacheWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        control.setStatus(TRACK, CacheItem.CacheStatus.QUEUED);
        app.startService(command("SAVE_CACHE", "FILENAME", "first"));
        runUntil("SAVED");
        assertTrue(AudioCacheLoader.read(app, "first").contains(TRACK));

        // Unchanged, so not saved: the saver works in order, so "probe" saved shows it.
        app.deleteFile("first");
        received.clear();
        app.startService(command("SAVE_CACHE", "FILENAME", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        app.startService(command("SAVE_CACHE", "FILENAME", "probe"));
        assertEquals("probe", runUntil("SAVED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertFalse(app.getFileStreamPath("first").exists());

        Thread.sleep(5); // a change in the same millisecond as the save counts as saved
        control.setProgressStatus(TRACK, 50, CacheItem.CacheStatus.DOWNLOADING);
        received.clear();
        app.startService(command("SAVE_CACHE", "FILENAME", "").putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true));
        runUntil("SAVED");
        assertEquals(50, AudioCacheLoader.read(app, "first").getItem(TRACK).progress);
    }

    @Test
    public void switchingBackLoadsTheSavedCacheAndAMissingFileIsAnError() {
        control.setDownloaded(TRACK, true);
        control.setCurrentFile("second"); // saves "first"
        runUntil("SAVED");
        AudioCacheService.registerCache("first", null);
        control.setCurrentFile("first");
        assertEquals("first", runUntil("LOADED").getStringExtra(PREFIX + "extra.FILENAME"));
        assertTrue(control.hasCachedFile(TRACK));

        received.clear();
        app.startService(command("LOAD_CACHE", "FILENAME", "nothing"));
        assertNull(runUntil("ERROR").getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void requestLoadMergesAnotherCacheFileOnce() throws Exception {
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setDownloaded(TRACK, true);
        AudioCacheSaver.write(app, "other", other);
        control.requestLoad("other");
        runUntil("LOADED");
        assertTrue(control.hasCachedFile(TRACK));
        host.runUntil(() -> !app.getFileStreamPath("other").exists(), 2000);

        control.requestLoad("other");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadEndingAfterASwitchIsMarkedInItsOwnCacheFile() throws Exception {
        control.downloadFile(TRACK);
        control.setCurrentFile("second");
        runUntil("DOWNLOADED");
        assertTrue(AudioCacheLoader.read(app, "first").isDownloaded(TRACK));
        assertFalse(control.isTracked(TRACK));
    }

    @Test
    public void pastItsSizeTheCacheDropsTheLeastRecentlyUsedFile() {
        control.downloadFile(TRACK);
        String path = runUntil("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH");
        control.setStatus("uri:0", CacheItem.CacheStatus.READY);
        control.hasCachedFile(TRACK); // used after uri:0, so uri:0 goes first
        for (int i = 1; i < AudioCacheService.defaultCacheSize(); i++) {
            control.setStatus("uri:" + i, CacheItem.CacheStatus.READY);
        }
        assertFalse(control.isTracked("uri:0"));
        assertTrue(new File(path).exists());
        control.setStatus("one more", CacheItem.CacheStatus.READY);
        assertEquals(path, runUntil("DELETED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists() || control.isTracked(TRACK));
    }
}
