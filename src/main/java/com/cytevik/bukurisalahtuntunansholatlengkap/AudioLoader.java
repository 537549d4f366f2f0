/*
 * Connects the activity to AudioCacheService. The constructor registers a receiver for the cache's
 * DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts and binds the service. Once connected, the
 * binder's AudioCacheControl is given the cache file, and any load requested earlier is sent then.
 * The receiver settles the pending load on a matching broadcast. release must be called to
 * unregister the receiver and unbind the service.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Loads tracks through AudioCacheService: binds it, makes the app's cache file current, asks it
 * for the track and answers from its broadcasts. One load is pending at a time; a new one
 * replaces it.
 */
final class AudioLoader {
    interface LoadCallback {
        void onLoaded(AudioResult result);

        /**
         * cause is -1 for an ERROR broadcast that carries a message, and -3 when startDownload
         * refuses the request.
         */
        void onError(String message, int cause);
    }

    private final Context context;
    private final String cacheFile;
    /**
     * Null until onServiceConnected and again after a disconnect. load and getCachedFile check it
     * before using it.
     */
    private AudioCacheControl cacheControl;
    private String pendingUri;
    private LoadCallback pendingCallback;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheControl = ((LocalBinder<AudioCacheControl>) binder).getService();
            // The cache file is set before the pending download, so that request runs against the
            // app's cache file.
            cacheControl.setCurrentFile(cacheFile);
            if (pendingUri != null) startDownload();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheControl = null;
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // With no pending load every broadcast is ignored, including a late one for a load
            // that has already finished.
            if (pendingUri == null) return;
            if ("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.ERROR".equals(intent.getAction())) {
                // Errors of the cache files themselves carry no message.
                String message = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ERROR_MESSAGE");
                if (message != null) finish().onError(message, -1);
            } else if (pendingUri.equals(intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI"))) {
                AudioResult result = new AudioResult(pendingUri,
                        intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH"));
                finish().onLoaded(result);
            }
        }
    };

    AudioLoader(Context context, String cacheFile) {
        this.context = context;
        this.cacheFile = cacheFile;
        IntentFilter filter = new IntentFilter("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.cytevik.bukurisalahtuntunansholatlengkap.AudioCache.broadcast.ERROR");
        filter.addCategory("android.intent.category.DEFAULT");
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        context.bindService(new Intent(context, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
    }

    void load(AudioItem item, LoadCallback callback) {
        pendingUri = item.location;
        pendingCallback = callback;
        // When the service is not yet connected, the request stays stored and onServiceConnected
        // sends it.
        if (cacheControl != null) startDownload();
    }

    /**
     * The path of the track's downloaded file, or null when it has none yet.
     */
    String getCachedFile(AudioItem item) {
        return cacheControl != null && cacheControl.hasCachedFile(item.location)
                ? cacheControl.getFilePath(item.location) : null;
    }

    void release() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        context.unbindService(connection);
    }

    private void startDownload() {
        // No overwrite, no autoplay and no PendingIntent.
        if (!cacheControl.startDownload(pendingUri, false, false, null)) {
            finish().onError(context.getString(R.string.no_network), -3);
        }
    }

    /**
     * Ends the pending load and returns its callback.
     */
    private LoadCallback finish() {
        // The fields are cleared before the caller runs the callback. That way a new load started
        // from inside the callback is not wiped.
        LoadCallback callback = pendingCallback;
        pendingUri = null;
        pendingCallback = null;
        return callback;
    }
}
