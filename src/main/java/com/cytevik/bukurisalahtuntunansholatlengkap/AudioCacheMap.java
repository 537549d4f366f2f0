package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * URI to CacheItem, holding at most maxSize items: adding one more drops the least recently used
 * item and deletes its downloaded file. The folder of the files needs no Context, so the map can
 * be built before its service has one, and it is kept with the map when the map is saved.
 */
public class AudioCacheMap {
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    public AudioCacheControl.CacheStatusListener statusListener;
    public FileDeleteListener deleteListener;
    private final int maxSize;
    private String directory = new File(Environment.getExternalStorageDirectory(),
            "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/cache/audio").getAbsolutePath();
    // Access order: the first entry is the least recently used one.
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String uri) {
        return items.containsKey(uri);
    }

    public synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    public void setStatus(String uri, CacheItem.CacheStatus status) {
        boolean changed;
        synchronized (this) {
            boolean added = !items.containsKey(uri);
            CacheItem item = item(uri);
            changed = added || item.status != status;
            item.status = status;
        }
        if (changed && statusListener != null) statusListener.onStatusChanged(uri, status);
    }

    public synchronized void setProgress(String uri, int percent) {
        item(uri).progress = percent;
    }

    public void setProgressAndStatus(String uri, int percent, CacheItem.CacheStatus status) {
        setProgress(uri, percent);
        setStatus(uri, status);
    }

    public synchronized boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    public synchronized String getFileName(String uri) {
        return getItem(uri).fileName;
    }

    public synchronized void setFileName(String uri, String fileName) {
        item(uri).fileName = fileName;
    }

    /**
     * The same URI always gives the same name; the extension of its last segment is kept.
     */
    public String createFileName(String uri) {
        String last = uri.substring(uri.lastIndexOf('/') + 1);
        int dot = last.lastIndexOf('.');
        String extension = dot >= 0 && last.length() - dot <= 6 ? last.substring(dot) : "";
        return UUID.nameUUIDFromBytes(uri.getBytes()) + extension;
    }

    /**
     * The folder plus the item's file name, or "" when the item has no file name.
     */
    public synchronized String getFilePath(String uri) {
        String fileName = getFileName(uri);
        return fileName.isEmpty() ? "" : new File(directory, fileName).getPath();
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Folds the other map's items in; where both hold a URI, the other map's item wins.
     */
    public void merge(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new LinkedHashMap<>(other.items);
        }
        for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
            synchronized (this) {
                item(entry.getKey()); // makes room for a new URI
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeUTF(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
        }
    }

    synchronized void readFrom(DataInputStream in) throws IOException {
        directory = in.readUTF();
        for (int n = in.readInt(); n > 0; n--) {
            String uri = in.readUTF();
            CacheItem item = new CacheItem();
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(uri, item);
        }
    }

    /**
     * The item for the URI, added when absent; adding past maxSize drops the least recently used
     * item and deletes its file.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item != null) return item;
        if (maxSize > 0 && items.size() >= maxSize) {
            Iterator<Map.Entry<String, CacheItem>> eldest = items.entrySet().iterator();
            Map.Entry<String, CacheItem> dropped = eldest.next();
            eldest.remove();
            CacheItem old = dropped.getValue();
            if (old.downloaded && !old.fileName.isEmpty()) {
                String path = new File(directory, old.fileName).getPath();
                boolean success = new File(path).delete();
                if (deleteListener != null) deleteListener.onFileDeleted(dropped.getKey(), path, success);
            }
        }
        item = new CacheItem();
        items.put(uri, item);
        return item;
    }
}
