/*
 * Loads a saved cache map from the app-private file named in the FILENAME extra, registers it with
 * AudioCacheService under that name, and reports LOADED, FILE_NOT_FOUND or ERROR as a local
 * broadcast. read mirrors AudioCacheSaver.write, because readFrom takes the fields in the order
 * writeTo puts them. AudioCacheUpdater also calls read directly when no map is registered for a
 * file.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new map and registers it under that name.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    static AudioCacheMap read(Context context, String filename) throws IOException {
        // The map starts with no items and no delete listener. readFrom then replaces its folder
        // with the saved one and adds the saved items.
        AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            cacheMap.readFrom(in);
        }
        return cacheMap;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME");
        String action;
        try {
            // registerCache runs only after the whole file has been read, so a read that throws
            // registers nothing.
            AudioCacheService.registerCache(filename, read(this, filename));
            action = "com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException e) {
            action = "com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            e.printStackTrace();
            action = "com.cytevik.bukurisalahtuntunansholatlengkap.AudioCacheLoader.broadcast.ERROR";
        }
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FILENAME", filename);
        // MERGE_AND_DELETE is copied from the request, or false when it is absent, so the listener
        // of the broadcast can act on it.
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
