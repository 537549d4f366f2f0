package com.cytevik.bukurisalahtuntunansholatlengkap;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String genre;
    public String coverArt;
    public String folder;
    public String trackType;
    public final List<AudioItem> tracks = new ArrayList<>();

    /**
     * Tells whether a loader or expander has not started yet or is at work.
     */
    private abstract static class Work {
        enum State { PENDING, RUNNING, DONE }

        volatile State state = State.PENDING;

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }
    }

    /**
     * Reads a playlist from an app-private binary file, or writes one to it.
     */
    static final class PlaylistLoader extends Work {
        enum CancelMode { NONE, CANCELLED }

        private static final int MAGIC = 0x504c5331; // "PLS1"

        /**
         * Set to CANCELLED from another thread to stop a load under way.
         */
        volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * When the file read was saved.
         */
        long timestamp;
        private Playlist playlist;
        private boolean failed;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file.
         */
        void load(Context context, String file) throws IOException {
            state = State.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
                if (in.readInt() != MAGIC) {
                    failed = true;
                    return;
                }
                timestamp = in.readLong();
                Playlist read = new Playlist();
                read.id = readString(in);
                read.name = readString(in);
                read.title = readString(in);
                read.description = readString(in);
                read.author = readString(in);
                read.genre = readString(in);
                read.coverArt = readString(in);
                read.folder = readString(in);
                read.trackType = readString(in);
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    AudioItem item = new AudioItem(readString(in), readString(in));
                    item.description = readString(in);
                    item.trackType = readString(in);
                    read.tracks.add(item);
                }
                if (!isCancelled()) playlist = read;
            } catch (EOFException e) {
                failed = true;
            } finally {
                state = State.DONE;
            }
        }

        Playlist toPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the current time.
         */
        void save(Context context, String file) throws IOException {
            state = State.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(file, Context.MODE_PRIVATE)))) {
                out.writeInt(MAGIC);
                out.writeLong(System.currentTimeMillis());
                for (String field : new String[] {playlist.id, playlist.name, playlist.title, playlist.description,
                        playlist.author, playlist.genre, playlist.coverArt, playlist.folder, playlist.trackType}) {
                    writeString(out, field);
                }
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.location);
                    writeString(out, item.description);
                    writeString(out, item.trackType);
                }
            } finally {
                state = State.DONE;
            }
        }

        boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        /**
         * True when the file read is no playlist.
         */
        boolean hasFailed() {
            return failed;
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }
    }

    /**
     * Makes a playlist with one track per entry of four parallel arrays.
     */
    static final class PlaylistExpander extends Work {
        String description;
        String author;
        String genre;
        String coverArt;
        String folder;
        String title;
        String trackType;
        private final String id;
        private Playlist result;
        private volatile boolean cancelled;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.genre = genre;
            playlist.coverArt = coverArt;
            playlist.folder = folder;
            playlist.trackType = trackType;
            for (int i = 0; i < files.length && !cancelled; i++) {
                AudioItem item = new AudioItem(titles[i], files[i]);
                item.description = descriptions[i];
                item.trackType = trackTypes[i];
                playlist.tracks.add(item);
            }
            if (!cancelled) result = playlist;
            state = State.DONE;
            return this;
        }

        /**
         * The new playlist, or null when the expansion was cancelled.
         */
        Playlist getResult() {
            return result;
        }

        void cancel() {
            cancelled = true;
        }

        boolean isCancelled() {
            return cancelled;
        }
    }
}
