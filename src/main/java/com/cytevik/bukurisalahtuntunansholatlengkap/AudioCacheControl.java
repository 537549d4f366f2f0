/*
 * The operations that bound clients can call on the audio cache, with each item keyed by its
 * source URI. AudioLoader calls setCurrentFile first, then requests downloads and looks up cached
 * paths through these methods. CacheStatusListener passes on status changes to whoever registers
 * it.
 */
package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.app.PendingIntent;

/**
 * What bound clients of AudioCacheService may call, handed out through its LocalBinder.
 */
public interface AudioCacheControl {
    /**
     * AudioCacheMap.setStatus calls this only when the URI is newly added or its status really
     * changes.
     */
    interface CacheStatusListener {
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    boolean downloadFile(String fromUri);

    /**
     * AudioLoader reads a false result as having no network and fails its pending load at once.
     */
    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String fromUri);

    boolean deleteCachedFile(String fromUri);

    void setCurrentFile(String filename);

    void requestLoad(String loadFilename);

    void setStatus(String uri, CacheItem.CacheStatus status);

    void setProgress(String uri, int filePercent);

    void setProgressStatus(String uri, int filePercent, CacheItem.CacheStatus status);

    void setDownloaded(String uri, boolean isDownloaded);

    String getCacheDirectory();

    CacheItem getCacheItem(String uri);

    boolean isTracked(String uri);

    boolean hasCachedFile(String uri);

    String getFilePath(String uri);

    String getFileName(String uri);
}
