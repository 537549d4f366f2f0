/*
 * Writes the cache map registered under the FILENAME extra to the app-private file of that name,
 * then broadcasts SAVED or ERROR with that name. The service goes to the foreground in onCreate,
 * before any intent is handled. Its startForeground and write helpers are also used by
 * AudioCacheUpdater. The file holds the map's folder and its item count, then each item's URI,
 * file name, downloaded flag, status name and progress, in the order AudioCacheLoader reads them
 * back.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app-private file of that name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * Services started with startForegroundService must call startForeground soon after.
     */
    static void startForeground(Service service, int notificationId) {
        // The notification goes on the audio_cache channel. The id keeps each service's
        // notification apart: this service passes 2 and AudioCacheUpdater passes 3.
        service.startForeground(notificationId, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    static void write(Context context, String filename, AudioCacheMap cacheMap) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
        // Try-with-resources closes the stream, which flushes the buffer, even when writeTo
        // throws.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            cacheMap.writeTo(out);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
        AudioCacheMap cacheMap = AudioCacheService.getCache(filename);
        // ERROR stays unless the write succeeds. So a name with no registered map and a failed
        // write both broadcast ERROR.
        String action = "com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.ERROR";
        if (cacheMap != null) {
            try {
                write(this, filename, cacheMap);
                action = "com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
