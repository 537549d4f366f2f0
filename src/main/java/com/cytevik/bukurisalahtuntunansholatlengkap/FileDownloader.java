package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI into TO_PATH and reports each step by local broadcast. Every broadcast carries
 * the request's extras (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class FileDownloader extends IntentService {
    /**
     * URIs to stop; a CANCEL is seen in onStartCommand, on the main thread, so that it reaches the
     * download under way.
     */
    private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<>());
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI"));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.FROM_URI");
        if ("com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Every download queued before this cancel has been handled by now.
            cancelled.remove(fromUri);
            return;
        }
        File file = new File(intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TO_PATH"));
        boolean wasCancelled = cancelled.remove(fromUri);
        try {
            if (!wasCancelled) {
                broadcastManager.sendBroadcast(result(intent, "com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.DOWNLOADING"));
                URLConnection connection = new URL(fromUri).openConnection();
                String accept = intent.getStringExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                if (connection instanceof HttpURLConnection) {
                    HttpURLConnection http = (HttpURLConnection) connection;
                    if (http.getResponseCode() >= 400) {
                        broadcastError(intent, "HTTP " + http.getResponseCode() + " " + http.getResponseMessage());
                        return;
                    }
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                    broadcastError(intent, "Unacceptable content type " + type);
                    return;
                }
                long totalBytes = connection.getContentLengthLong();
                long progressBytes = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[65536];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        wasCancelled = cancelled.remove(fromUri);
                        if (wasCancelled) break;
                        out.write(buffer, 0, n);
                        progressBytes += n;
                        Intent progress = result(intent, "com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.PROGRESS");
                        progress.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.PROGRESS_BYTES", progressBytes);
                        progress.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.TOTAL_BYTES", totalBytes);
                        broadcastManager.sendBroadcast(progress);
                    }
                }
            }
            if (wasCancelled) {
                file.delete();
                broadcastManager.sendBroadcast(result(intent, "com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.CANCELLED"));
            } else {
                broadcastManager.sendBroadcast(result(intent, "com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            broadcastError(intent, e.toString());
        }
    }

    private Intent result(Intent request, String action) {
        Intent broadcastIntent = new Intent(action);
        broadcastIntent.addCategory("android.intent.category.DEFAULT");
        broadcastIntent.putExtras(request);
        return broadcastIntent;
    }

    private void broadcastError(Intent request, String message) {
        Intent broadcastIntent = result(request, "com.cytevik.bukurisalahtuntunansholatlengkap.FileDownloader.broadcast.ERROR");
        broadcastIntent.putExtra("com.cytevik.bukurisalahtuntunansholatlengkap.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
