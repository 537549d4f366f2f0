/*
 * Keeps per-URI download state for audio files in an AudioCacheMap tied to a named cache file,
 * hands saving, loading and per-file updates to separate worker services, and reports every
 * outcome as a local broadcast. Requests arrive either as onStartCommand actions or through the
 * AudioCacheControl methods of a bound client. Downloads go to FileDownloader, and its broadcasts
 * come back to FileDownloaderReceiver, which updates the current cache, fires autoplay intents and
 * releases the foreground notification. Saver and loader replies are matched against savingFile
 * and loadingFile, so a reply for any other file is dropped. The change and save timestamps decide
 * whether the cache still needs saving, and foregroundCount keeps the service in the foreground
 * until the last started download ends.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Exposes itself to bound clients as AudioCacheControl and keeps all mutable state on the main
 * thread through its receivers, apart from the static registry.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Passed as the first constructor argument of every AudioCacheMap this service creates, and
     * returned by defaultCacheSize so other code can create maps the same way.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * Name of the cache file that currentCache belongs to. An empty value means no file has been
     * chosen yet, and setCurrentFile then merges into the target instead of saving the old cache
     * first.
     */
    private String currentFile = "";
    /**
     * Static registry of caches by file name, so a map outlives the service object that created
     * it. Stays null until the first registerCache call, which getCache allows for.
     */
    private static Map<String, AudioCacheMap> cachesByName;
    /**
     * Each of the four receivers is non-null only while it is registered. onCreate checks for null
     * so a receiver is never registered twice, and onDestroy unregisters each one and nulls it.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File handed to AudioCacheSaver and not yet answered, or "" when no save is running.
     * saveCache refuses a second save of the same name while this matches it.
     */
    private String savingFile;
    /**
     * File handed to AudioCacheLoader by startLoading and not yet answered, or "" when idle.
     * Loader replies for any other name are ignored, except in merge mode.
     */
    private String loadingFile;
    /**
     * Wall-clock time of the latest cache change, stamped by cacheStatusListener and after each
     * load or merge; hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set from savingTime when the saver reports SAVED, so changes made while it wrote stay unsaved.
     */
    private long lastSaveTime;
    /**
     * Time at which the latest save request started. It is copied into lastSaveTime only when the
     * saver reports SAVED for that same file.
     */
    private long savingTime;
    /**
     * URIs whose download has been started here or reported as DOWNLOADING. The set is created
     * lazily and reset to null whenever it empties, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Load held back while a save is running. Each saver outcome (SAVED, CANCELLED or ERROR)
     * starts it and clears it, and startLoading also clears it when it loads that same file.
     */
    private String queuedLoadFile = "";
    /**
     * Optional in-process listener that is told about each status change after the STATUS_CHANGE
     * broadcast has been sent. It is skipped while null.
     */
    private AudioCacheControl.CacheStatusListener statusListener;
    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and then changed in place by each progress update, so a
     * value that is not overwritten carries over into the next build.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so all of
     * them stay inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Number of started downloads still holding the foreground notification. Each end path
     * decrements it only for a URI that was pending or belongs to the current file, and clamps it
     * at zero.
     */
    private int foregroundCount;

    /**
     * Lets other classes size their AudioCacheMap instances the same way this service does.
     */
    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Raises the count before calling startForeground. Every call uses the same id that progress
     * updates notify with, so several downloads share one notification instead of stacking them.
     */
    private void startForegroundNotification(Notification notification) {
        this.foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stores "notfound_" + key as true in the private "AudioCacheService" preferences, and
     * requestLoad reads that same key to skip the file. For example, key "b" stores "notfound_b".
     * Null or empty keys are ignored, and apply() writes asynchronously.
     */
    private static void markNotFound(Context context, String key) {
        if (key == null || key.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Saves the given map under the given file name unless a save of that same name is already
     * running. The saver intent carries only the file name, so the map is registered under that
     * name first. savingFile and savingTime are recorded before the saver starts, and
     * ContextCompat starts it as a foreground service on newer platform versions.
     */
    private void saveCache(String saverFile, AudioCacheMap cacheMap) {
        if (saverFile == null || saverFile.length() <= 0 || cacheMap == null) return;
        if (saverFile.equals(this.savingFile)) return;
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        registerCache(saverFile, cacheMap);
        saverIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", saverFile);
        this.savingFile = saverFile;
        this.savingTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(this, saverIntent);
    }

    // Asks the updater to mark the item as downloaded in a cache file other than the current one.
    private void requestSetDownloaded(String cacheFilename, String key, String path, Intent source) {
        // All three strings must be non-empty, otherwise no update is sent.
        if (cacheFilename == null || cacheFilename.isEmpty() || key == null || key.isEmpty()
                || path == null || path.isEmpty()) return;
        Intent updaterIntent = new Intent("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
                null, getApplicationContext(), AudioCacheUpdater.class);
        // The downloader broadcast's extras, such as AUTOPLAY and AUTOPLAY_INTENT, travel along.
        // The puts that follow override any extras of the same name.
        if (source != null) {
            updaterIntent.putExtras(source.getExtras());
        }
        updaterIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        updaterIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.KEY", key);
        updaterIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.PATH", path);
        ContextCompat.startForegroundService(this, updaterIntent);
    }

    /**
     * Starts AudioCacheLoader for a file unless that same file is already loading. loadingFile is
     * set before the start so the loader's reply can be matched. A matching queued load is cleared
     * so the saver receiver does not start it a second time.
     */
    final void startLoading(String loaderFile) {
        if (loaderFile == null || loaderFile.length() <= 0) return;
        if (loaderFile.equals(this.loadingFile)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", loaderFile);
        this.loadingFile = loaderFile;
        startService(loaderIntent);
        if (loaderFile.equals(this.queuedLoadFile)) {
            this.queuedLoadFile = "";
        }
    }

    /**
     * Each broadcast helper uses the DEFAULT category, which the app's receivers also add to their
     * filters.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Generic error with an empty FILE extra and no message. Receivers can tell it from
     * broadcastErrorMessage by the missing ERROR_MESSAGE.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The callers shown here pass a URI as the file, together with a localized message that names
     * the path.
     */
    final void broadcastErrorMessage(String filename, String message) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILE", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Announces a finished download with the source URI and the local path it was written to.
     */
    final void broadcastDownloaded(String uri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent after a cached file has been removed, either by a map through fileDeleteListener or by
     * deleteCachedFile.
     */
    final void broadcastDeleted(String uri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent by startDownload in place of a download when the file is recorded as downloaded and
     * still exists on disk.
     */
    private void broadcastAlreadyInCache(String uri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI", uri);
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Sent when a load finishes for the current file, or when another cache file has been merged
     * into the current one.
     */
    final void broadcastLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Makes the map registered under filename the current one. With no registered map, it
     * registers a fresh empty map and starts a load, whose LOADED reply calls back here with merge
     * set. With a registered map, it re-attaches this service's listeners. When merge is set and
     * the registered map is a different object, the current entries are merged into it before it
     * takes over. currentFile is updated last, in both cases.
     */
    private void switchCache(String filename, boolean merge) {
        AudioCacheMap cached = getCache(filename);
        if (cached == null) {
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.fileDeleteListener);
            this.currentCache.statusListener = this.cacheStatusListener;
            registerCache(filename, this.currentCache);
            startLoading(filename);
        } else {
            cached.deleteListener = this.fileDeleteListener;
            cached.statusListener = this.cacheStatusListener;
            if (merge && this.currentCache != null && cached != this.currentCache) {
                cached.merge(this.currentCache);
            }
            this.currentCache = cached;
        }
        this.currentFile = filename;
    }

    /**
     * True when a change is newer than the start of the last completed save. For example, a save
     * starts at 1000, a change happens at 1005, then SAVED arrives: lastSaveTime becomes 1000, and
     * since 1005 > 1000 the cache still counts as unsaved.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    /**
     * Saves the current cache under currentFile. It runs on destroy and whenever the last
     * foreground download ends.
     */
    private void saveIfChanged() {
        if (!hasUnsavedChanges()) return;
        saveCache(this.currentFile, this.currentCache);
    }

    /**
     * Uses the "audio_cache" channel that onCreate creates on Android O and later. The
     * notification is ongoing and alerts only once, so repeated progress updates do not sound
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder != null) {
            return this.notificationBuilder;
        }
        this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory("service")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        return this.notificationBuilder;
    }

    /**
     * Saves the current map under whichever name is given, even if that name is not currentFile.
     */
    private void requestSave(String filename) {
        saveCache(filename, this.currentCache);
    }

    /**
     * The set is created on first use. Adding a URI that is already present changes nothing, so a
     * URI is counted only once.
     */
    private void addPending(String uri) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(uri);
    }

    /**
     * Null-safe for both the set and the URI, and false while the set has not been created.
     */
    final boolean isPending(String uri) {
        return this.pendingDownloads != null && uri != null && this.pendingDownloads.contains(uri);
    }

    /**
     * Given to every map this service creates or adopts, so a map's own delete results become
     * DELETED broadcasts, or an error broadcast that names the path.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public final void onFileDeleted(String uri, String toPath, boolean success) {
            if (success) {
                broadcastDeleted(uri, toPath);
            } else {
                broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Initialized after fileDeleteListener because field initializers run in declaration order;
     * declared earlier, it would receive null. The status listener is attached in onCreate, since
     * cacheStatusListener is not yet assigned at this point.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, fileDeleteListener);

    /**
     * Stamps lastChangeTime on every status change, so any change marks the cache as unsaved. It
     * then broadcasts STATUS_CHANGE with the enum name and forwards the change to statusListener.
     */
    private AudioCacheControl.CacheStatusListener cacheStatusListener = new AudioCacheControl.CacheStatusListener() {

        @Override
        public final void onStatusChanged(String file, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.STATUS", status.name());
            intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILE", file);
            broadcastManager.sendBroadcast(intent);
            if (statusListener != null)
                statusListener.onStatusChanged(file, status);
        }
    };

    /**
     * A null map removes the entry, and an empty or null name is ignored. The registry map is
     * created on the first call.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename == null || filename.length() <= 0)
            return;
        if (cachesByName == null) {
            cachesByName = new ConcurrentHashMap<>();
        }
        if (cacheMap != null)
            cachesByName.put(filename, cacheMap);
        else
            cachesByName.remove(filename);
    }

    /**
     * Returns null for an empty name, for an unknown name, or before anything has been registered.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename == null || filename.length() <= 0 || cachesByName == null) {
            return null;
        }
        return cachesByName.get(filename);
    }

    /**
     * Hands in-process clients this instance as AudioCacheControl, wrapped in a LocalBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheControl>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before any receiver is registered or any broadcast is
        // sent below.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O. The channel is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = this.getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // After onDestroy the field is null. The shared AudioCacheMap.EMPTY instance is also
        // replaced, so status updates are stored in a map owned by this service.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY) {
            this.currentCache = new AudioCacheMap(DEFAULT_CACHE_SIZE, this.fileDeleteListener);
        }
        // Attached here and not at field initialization, because cacheStatusListener is declared
        // after currentCache.
        this.currentCache.statusListener = this.cacheStatusListener;

        // Listens for the five FileDownloader outcomes, whose results FileDownloaderReceiver
        // applies to the cache.
        if (this.downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.broadcastManager.registerReceiver(this.downloaderReceiver, intentFilter);
        }

        if (this.saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.broadcastManager.registerReceiver(this.saverReceiver, saverIntentFilter);
            // Reset to "" so the equals checks in saveCache and the saver receiver never compare
            // against null.
            this.savingFile = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.broadcastManager.registerReceiver(this.loaderReceiver, loaderIntentFilter);
            // Reset to "" for the same reason, for startLoading and the loader receiver.
            this.loadingFile = "";
        }

        // Receives the updater's replies for downloads recorded into a cache file other than the
        // current one.
        if (this.updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory("android.intent.category.DEFAULT");
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.broadcastManager.registerReceiver(this.updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are removed first, so no worker reply can change state during teardown.
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            // Clearing savingFile before saveIfChanged means a save that is still running for the
            // same file cannot block this final save.
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // The final save is requested after the saver receiver is gone, so its reply is not
        // handled by this instance.
        saveIfChanged();
        // The map may stay in the static registry, so its listeners are detached to stop it
        // calling back into the destroyed service.
        if (this.currentCache != null) {
            this.currentCache.statusListener = null;
            this.currentCache.deleteListener = null;
        }
        this.currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond keeping the service
     * started. START_NOT_STICKY keeps the system from restarting the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.action.START")) {
        } else if (action.equals("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // ignores the request.
            if ((filename == null || filename.length() == 0)
                    && (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            // When ONLY_IF_CHANGED is absent or false, the cache is saved unconditionally.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ONLY_IF_CHANGED", false);
            final boolean shouldSave = onlyIfChanged ? hasUnsavedChanges() : true;
            if (shouldSave) {
                requestSave(filename);
            }
        } else if (action.equals("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
            // Same fallback for loads; startLoading ignores an empty name.
            if ((filename == null || filename.length() == 0)
                    && (this.currentFile != null && this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            startLoading(filename);
        } else if (action.equals("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.action.DOWNLOAD")) {
            // The result of startDownload is not reported back to the sender of the intent.
            String fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.action.DELETE")) {
            // Deletes the local copy of the URI, if the current cache records it as downloaded.
            String fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true asks the system to call onRebind, and not onBind, when a client binds again
     * later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Download without overwrite or autoplay; it returns the same result as startDownload.
     */
    public final boolean downloadFile(String fromUri) {
        return startDownload(fromUri, false, false, null);
    }

    /**
     * Each of these four setters forwards to the current map and does nothing while that map is
     * null, which is the case after onDestroy.
     */
    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (this.currentCache != null)
            this.currentCache.setStatus(uri, status);
    }

    public final void setProgress(String uri, int filePercent) {
        if (this.currentCache != null)
            this.currentCache.setProgress(uri, filePercent);
    }

    public final void setProgressStatus(String uri, int filePercent, CacheItem.CacheStatus status) {
        if (this.currentCache != null)
            this.currentCache.setProgressAndStatus(uri, filePercent, status);
    }

    public final void setDownloaded(String uri, boolean isDownloaded) {
        if (this.currentCache != null)
            this.currentCache.setDownloaded(uri, isDownloaded);
    }

    /**
     * Merges another cache file into the current one by running the loader with MERGE_AND_DELETE.
     * A file flagged as not found is skipped; that flag is set after a successful merge or when
     * the loader could not find the file. The current file is also skipped. loadingFile is left
     * alone, so this load does not block or replace a regular load.
     */
    public final void requestLoad(String loadFilename) {
        if (loadFilename.length() <= 0) return;
        boolean isNotFound = false;
        SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            isNotFound = prefs.getBoolean("notfound_" + loadFilename, false);
        }
        if (isNotFound) return;
        if (loadFilename.equals(this.currentFile)) return;
        Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", loadFilename);
        loaderIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.MERGE_AND_DELETE", true);
        startService(loaderIntent);
    }

    public final void setCurrentFile(String filename) {
        // Returns for an empty name, and for the name that is already current.
        if (filename.length() <= 0) return;
        if (this.currentCache != null) {
            if (filename.equals(this.currentFile)) return;
            // With no file chosen yet, entries gathered so far are merged into the target. For
            // example, items tracked before the first file name is set join that file's cache.
            if (this.currentFile == null || this.currentFile.length() <= 0) {
                switchCache(filename, true);
                return;
            }
            // Otherwise the old map is registered and saved under its old name before the switch.
            // A null currentCache skips straight to a switch without merging.
            registerCache(this.currentFile, this.currentCache);
            requestSave(this.currentFile);
        }
        switchCache(filename, false);
    }

    /**
     * Returns true when a download is already pending, when the file is already cached, or when a
     * new download was handed to FileDownloader. It returns false for an empty URI, when there is
     * no cache, or when no network is available. A pending URI is never started twice. The network
     * check comes before startForegroundNotification, so a refused download never raises
     * foregroundCount.
     */
    public final boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri))
            return true;

        if (this.currentCache == null || fromUri == null || fromUri.length() <= 0)
            return false;
        // Without overwrite, a file recorded as downloaded that still exists on disk is reported
        // as READY and ALREADY_IN_CACHE. If the file is gone, the download goes ahead.
        if (!overwrite && this.currentCache.isDownloaded(fromUri)) {
            String filepath = this.currentCache.getFilePath(fromUri);
            File file = new File(filepath);
            if (file.exists()) {
                this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, filepath);
                return true;
            }
        }
        if (!NetworkUtil.isAvailable())
            return false;

        // Counted only for a download that is started, so a receiver releases it.
        Notification notification = getNotificationBuilder()
                .setContentText("").build();
        startForegroundNotification(notification);

        // QUEUED is one of the two states in which cancelDownload will send a cancel.
        this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);

        File cacheDir = new File(this.currentCache.getDirectory());
        // The result of mkdirs is not checked; a directory that already exists is fine.
        cacheDir.mkdirs();

        // The file name is stored before getFilePath is read for TO_PATH below.
        String filename = this.currentCache.createFileName(fromUri);
        this.currentCache.setFileName(fromUri, filename);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH", this.currentCache.getFilePath(fromUri));
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY", autoplay);
        // Ties the result to the current cache file. FileDownloaderReceiver compares this name
        // with currentFile, and for another file asks the updater to record the download there.
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.OVERWRITE", false);

        ArrayList<String> unacceptableTypes = new ArrayList<>();
        unacceptableTypes.add("text/html");
        intent.putStringArrayListExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
        startService(intent);
        // The URI is marked pending after the service start. A true result means the request was
        // sent, not that the download finished.
        addPending(fromUri);
        return true;
    }

    /**
     * Returns false when the URI is not recorded as downloaded, and true when the path is empty
     * without changing anything. If the file exists, DeleteFileTask removes it and the state is
     * cleared only on success. A file already missing from disk has its state cleared at once,
     * without a DELETED broadcast.
     */
    public final boolean deleteCachedFile(String fromUri) {
        if (this.currentCache == null
                || fromUri == null || fromUri.length() <= 0
                || !this.currentCache.isDownloaded(fromUri)) return false;
        String path = this.currentCache.getFilePath(fromUri);
        if (path == null || path.length() <= 0) return true;
        File file = new File(path);
        if (file.exists()) {
            // The callback reads currentCache when the result arrives, not when the deletion
            // started.
            DeleteFileTask.DeleteResultListener listener = new DeleteFileTask.DeleteResultListener() {
                @Override
                public final void onDeleteResult(boolean success) {
                    if (success) {
                        currentCache.setDownloaded(fromUri, false);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        broadcastDeleted(fromUri, path);
                    } else {
                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            };
            new DeleteFileTask(listener).execute(path);
        } else {
            this.currentCache.setDownloaded(fromUri, false);
            this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
        }
        return true;
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The status changes when
     * FileDownloader's CANCELLED broadcast comes back, not here.
     */
    public final void cancelDownload(String fromUri) {
        if (this.currentCache == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheStatus downloadStatus = this.currentCache.getStatus(fromUri);
        if (downloadStatus != CacheItem.CacheStatus.QUEUED
                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING) return;
        Intent intent = new Intent("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.action.CANCEL",
                null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI", fromUri);
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        startService(intent);
    }

    /**
     * These getters return "", CacheItem.empty() or false while there is no current map.
     */
    public final String getCacheDirectory() {
        if (this.currentCache != null)
            return this.currentCache.getDirectory();
        return "";
    }

    public final CacheItem getCacheItem(String uri) {
        return this.currentCache != null ? this.currentCache.getItem(uri) : CacheItem.empty();
    }

    public final boolean isTracked(String uri) {
        return this.currentCache != null ? this.currentCache.contains(uri) : false;
    }

    public final boolean hasCachedFile(String uri) {
        return this.currentCache != null ? this.currentCache.isDownloaded(uri) : false;
    }

    public final String getFilePath(String uri) {
        return this.currentCache != null ? this.currentCache.getFilePath(uri) : "";
    }

    public final String getFileName(String uri) {
        return this.currentCache != null ? this.currentCache.getFileName(uri) : "";
    }

    /**
     * Applies saver replies only for the file in savingFile and drops replies for any other file.
     * Every matched outcome clears savingFile, so that file can be saved again, and then starts
     * any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String savedFile = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
                // A SAVED reply for a file other than savingFile, such as one from an earlier
                // save, leaves all state unchanged.
                if (savedFile != null && savedFile.equals(AudioCacheService.this.savingFile)) {
                    // The save time is the time the save started, so hasUnsavedChanges stays true
                    // for changes made while the saver wrote.
                    lastSaveTime = savingTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", savedFile);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // The load that waited for this save starts now.
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        startLoading(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            } else if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cancelledFile = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
                // Cancellation is passed on only for the file actually being saved.
                if (cancelledFile == null || !cancelledFile.equals(AudioCacheService.this.savingFile)) return;
                broadcastCancelled(cancelledFile);
                savingFile = "";
                if (queuedLoadFile == null || queuedLoadFile.length() <= 0) return;
                startLoading(queuedLoadFile);
                queuedLoadFile = "";
            } else if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
                // Errors are passed on as the generic error with an empty FILE extra.
                if (errorFile == null || !errorFile.equals(AudioCacheService.this.savingFile)) return;
                broadcastError();
                savingFile = "";
                if (queuedLoadFile == null || queuedLoadFile.length() <= 0) return;
                startLoading(queuedLoadFile);
                queuedLoadFile = "";
            }
        }
    }

    /**
     * Handles two kinds of load. With MERGE_AND_DELETE, another cache file is merged into the
     * current one and its file is removed. Otherwise, a regular load of currentFile is applied.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean mergeAndDelete;
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String loadedFile = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.MERGE_AND_DELETE", false);
                if (loadedFile == null || loadedFile.length() <= 0) return;
                if (mergeAndDelete) {
                    boolean merged = false;
                    // A merge happens only for a file other than currentFile whose map is
                    // registered; otherwise nothing changes and no LOADED broadcast is sent.
                    if (!loadedFile.equals(AudioCacheService.this.currentFile)) {
                        AudioCacheMap otherCache = AudioCacheService.getCache(loadedFile);
                        if (otherCache != null) {
                            otherCache.deleteListener = AudioCacheService.this.fileDeleteListener;
                            otherCache.statusListener = AudioCacheService.this.cacheStatusListener;
                            if (otherCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                // The current entries are merged into the other map, and that map
                                // becomes current.
                                otherCache.merge(AudioCacheService.this.currentCache);
                            }
                            AudioCacheService.this.currentCache = otherCache;
                            // The merged map is registered under currentFile, so that name now
                            // resolves to it.
                            AudioCacheService.registerCache(currentFile, currentCache);
                            // The merged source file is deleted from the app's private files. Its
                            // not-found flag keeps requestLoad from loading it again, and its
                            // registry entry is dropped.
                            File cachedFile = getFileStreamPath(loadedFile);
                            String filePath = cachedFile.getAbsolutePath();
                            if (cachedFile.exists()) {
                                DeleteFileTask.DeleteResultListener noOp = new NoOpDeleteListener(AudioCacheService.this, filePath);
                                new DeleteFileTask(noOp).execute(filePath);
                            }
                            AudioCacheService.markNotFound(AudioCacheService.this, loadedFile);
                            if (cachesByName != null) {
                                cachesByName.remove(loadedFile);
                            }
                            merged = true;
                        }
                    }
                    if (merged) {
                        // Stamping the change time makes the merged state count as unsaved.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                    }
                } else {
                    // A regular load is applied only if it is for the current file. switchCache
                    // then finds the registered map and merges the current entries into it when
                    // the two differ.
                    if (loadedFile.equals(AudioCacheService.this.currentFile)) {
                        switchCache(loadedFile, true);
                        if (loadedFile.equals(queuedLoadFile)) {
                            queuedLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(loadedFile);
                        loadingFile = "";
                    }
                }
            } else if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Cancellation is passed on only for the file in loadingFile.
                String loadedFile = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
                if (loadedFile == null || !loadedFile.equals(AudioCacheService.this.loadingFile)) return;
                broadcastCancelled(loadedFile);
                loadingFile = "";
            } else if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String notFoundFile = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.MERGE_AND_DELETE", false);
                // In merge mode a missing file is only flagged, so requestLoad stops asking for
                // it; no error is broadcast.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, notFoundFile);
                    return;
                }
                if (notFoundFile == null || !notFoundFile.equals(AudioCacheService.this.loadingFile)) return;
                broadcastError();
                loadingFile = "";
            } else if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String errorFile = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
                mergeAndDelete = intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.MERGE_AND_DELETE", false);
                // Merge-mode errors are dropped silently. Regular errors count only for the file
                // being loaded.
                if (mergeAndDelete) return;
                if (errorFile == null || !errorFile.equals(AudioCacheService.this.loadingFile)) return;
                broadcastError();
                loadingFile = "";
            }
        }
    }

    /**
     * Applies FileDownloader results. isCurrentFile compares the broadcast's cache file name with
     * currentFile. A result for another file is still applied when the current map already tracks
     * the URI. The separate if blocks never overlap, since each action matches only one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFile);
            String fromUri;
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
                // Marking the URI pending here means a download started elsewhere also blocks a
                // duplicate startDownload. The event is then re-sent under this service's own
                // DOWNLOADING action.
                if (fromUri == null || fromUri.length() <= 0 || (!isCurrentFile && !currentCache.contains(fromUri))) return;
                String toPath = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH");
                AudioCacheService.this.currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                addPending(fromUri);
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.DOWNLOADING");
                downloadingIntent.addCategory("android.intent.category.DEFAULT");
                downloadingIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI", fromUri);
                downloadingIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH", toPath);
                broadcastManager.sendBroadcast(downloadingIntent);
            }
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Records the download in the current map, then sends the autoplay intent if
                    // one was asked for. A cancelled PendingIntent is ignored.
                    if (isCurrentFile || currentCache.contains(fromUri)) {
                        String toPath = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH");
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        int countDown = 0;
                        boolean autoplay = intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // countDown is decided before the URI leaves the pending set, because
                        // after removal isPending would return false.
                        if (isCurrentFile || isPending(fromUri)) {
                            countDown = 1;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // For example, with two downloads running the count is 2. The first to
                        // finish leaves 1 and the notification stays. The second brings it to 0,
                        // which saves the cache and removes the notification.
                        if (countDown > 0) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For another cache file, the updater also records the download in that file,
                    // even when the current map handled it above.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH");
                        requestSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
                fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
                // Progress is shown only for URIs that belong to the current file or are tracked
                // by the current map.
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH");
                    // Shows only the last path segment, split at '/' or else '\\'. For example,
                    // "/x/audio/a.mp3" shows "a.mp3".
                    String shownName = "";
                    if (toPath != null) {
                        shownName = toPath;
                        int slash = shownName.lastIndexOf('/');
                        if (slash < 0) {
                            slash = shownName.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            shownName = shownName.substring(slash + 1);
                        }
                    }
                    // Byte counts are cast to int for setProgress. The update reuses the
                    // foreground notification's id, so it replaces that notification.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(shownName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    // The CANCELLED status is set for any matching URI, but the pending entry and
                    // the count are released only for pending or current-file URIs.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrentFile || currentCache.contains(fromUri))) {
                    // A non-empty message from the downloader is forwarded in place of the generic
                    // error.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory("android.intent.category.DEFAULT");
                        errorIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ERROR_MESSAGE", errorMessage);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }
                    // Release follows the same rule as for cancellation.
                    if (isCurrentFile || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's replies for downloads recorded in another cache file. A URI the
     * downloader receiver already released is no longer pending here, so foregroundCount is not
     * decremented twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.KEY");
                // A reply without a key is ignored.
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.PATH");
                boolean wasDownloading = false;
                // Autoplay runs only if the AUTOPLAY flag and the intent traveled along with the
                // extras copied in requestSetDownloaded.
                if (intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                        }
                    }
                }
                if (isPending(key)) {
                    wasDownloading = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }
                // DOWNLOADED is broadcast whether or not the URI was still pending.
                broadcastDownloaded(key, path);
                if (wasDownloading) {
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.KEY");
                boolean wasDownloading = false;
                // Cancel and error replies only release a pending URI and its count; no broadcast
                // is sent.
                if (key != null && key.length() > 0 && isPending(key)) {
                    wasDownloading = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }
                if (wasDownloading) {
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.KEY");
                boolean wasDownloading = false;
                if (key != null && key.length() > 0 && isPending(key)) {
                    wasDownloading = true;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                }
                if (wasDownloading) {
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
}
