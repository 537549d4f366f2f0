package com.cytevik.bukurisalahtuntunansholatlengkap;

/**
 * The cache state of one URI.
 */
public class CacheItem {
    public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String fileName = "";
    public boolean downloaded;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
