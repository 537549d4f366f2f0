/*
 * Records a finished download in a named cache file. It uses the map registered for that file, or
 * reads the file when none is registered. It then sets the item's file name, downloaded flag and
 * DOWNLOADED status and writes the whole map back to the file. The outcome is broadcast as SAVED
 * or ERROR, and the broadcast carries every extra of the request.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Marks a finished download in a cache file other than the service's current one.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this, 3);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent with any other action ends here and sends no broadcast.
        if (!"com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.KEY");
        String path = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.PATH");
        String action = "com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.ERROR";
        try {
            // The map registered under the file, else the file itself.
            AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
            if (cacheMap == null) cacheMap = AudioCacheLoader.read(this, filename);
            // Only the last path segment is kept, because AudioCacheMap joins file names with its
            // own folder in getFilePath.
            cacheMap.setFileName(key, new File(path).getName());
            cacheMap.setDownloaded(key, true);
            // Status is set last, so a status listener on a registered map already sees the new
            // name and flag when it is called.
            cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.write(this, filename, cacheMap);
            action = "com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        // Copying all extras lets a receiver match the reply to its file, key and path.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
