package com.elrerex.juicewrld;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id and title, its tracks and the header fields that describe it.
 */
public class Playlist {
    public final String id;
    public final String title;
    public final List<AudioItem> tracks = new ArrayList<>();

    public String conformance;
    public String creator;
    public String generator;
    public String created;
    public String description;
    public String album;
    public String artist;
    public String artwork;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Reads a playlist from, or writes one to, an app-private file, together with the time it was
     * saved. The playlist managers set {@link #state} to CANCELLED from the main thread while the
     * worker thread reads or writes, so it is volatile and checked between tracks.
     */
    public static class PlaylistLoader {

        public enum State {
            PENDING,
            READING,
            WRITING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Starts every file, so a file of another kind (or of an older format) fails to read
         * instead of giving a wrong playlist.
         */
        private static final int MAGIC = 0x504c5301; // "PLS" and format version 1.

        public volatile State state = State.PENDING;

        /**
         * The time the playlist was saved, in System.currentTimeMillis() terms; set by read and
         * write.
         */
        public long savedTime;

        private Playlist playlist;

        /** A loader for read. */
        public PlaylistLoader() {
        }

        /** A loader for write. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist and its saved time from the app-private file. Throws
         * FileNotFoundException when there is no such file, and IOException when it cannot be
         * parsed. A cancel stops the read between tracks, leaving no playlist.
         */
        public void read(Context context, String filename) throws IOException {
            state = State.READING;

            try (DataInputStream in = new DataInputStream(
                    new BufferedInputStream(context.openFileInput(filename)))) {
                if (in.readInt() != MAGIC) {
                    throw new IOException("Not a playlist file: " + filename);
                }

                savedTime = in.readLong();
                final Playlist read = new Playlist(readString(in), readString(in));
                read.conformance = readString(in);
                read.creator = readString(in);
                read.generator = readString(in);
                read.created = readString(in);
                read.description = readString(in);
                read.album = readString(in);
                read.artist = readString(in);
                read.artwork = readString(in);

                for (int count = in.readInt(); count > 0; count--) {
                    if (state == State.CANCELLED) {
                        return;
                    }
                    read.tracks.add(new AudioItem(readString(in), readString(in), readString(in),
                            readString(in)));
                }

                playlist = read;
                state = State.DONE;
            } catch (final IOException ioe) {
                state = State.FAILED;
                throw ioe;
            }
        }

        /**
         * Writes the playlist with the current time as its saved time, replacing the file. A
         * cancel stops the write between tracks and throws, so a cut-short file is never reported
         * as saved.
         */
        public void write(Context context, String filename) throws IOException {
            state = State.WRITING;
            savedTime = System.currentTimeMillis();

            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
                out.writeInt(MAGIC);
                out.writeLong(savedTime);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.conformance);
                writeString(out, playlist.creator);
                writeString(out, playlist.generator);
                writeString(out, playlist.created);
                writeString(out, playlist.description);
                writeString(out, playlist.album);
                writeString(out, playlist.artist);
                writeString(out, playlist.artwork);
                out.writeInt(playlist.tracks.size());

                for (final AudioItem track : playlist.tracks) {
                    if (state == State.CANCELLED) {
                        throw new InterruptedIOException("Cancelled writing " + filename);
                    }
                    writeString(out, track.file);
                    writeString(out, track.title);
                    writeString(out, track.description);
                    writeString(out, track.trackType);
                }
            }

            state = State.DONE;
        }

        /**
         * Returns the playlist that read found. The context is not needed by this file format.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        public boolean isReading() {
            return state == State.READING;
        }

        public boolean isWriting() {
            return state == State.WRITING;
        }

        /** A null string is written as a false flag alone, so it reads back as null. */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Builds an expanded copy of a playlist from parallel arrays of track details. The playlist
     * managers cancel it from the main thread while addTracks runs on the worker thread.
     */
    public static class PlaylistExpander {

        private enum Stage {
            PREPARING,
            EXPANDING,
            DONE
        }

        public String conformance;
        public String creator;
        public String generator;
        public String created;
        public String description;
        public String album;
        public String artist;
        public String artwork;

        private final String id;
        private final String title;
        private final List<AudioItem> tracks = new ArrayList<>();

        private volatile Stage stage = Stage.PREPARING;

        /** Kept apart from stage, so that a cancel cannot be overwritten by addTracks. */
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per index of the longest array; an entry missing from a shorter array is
         * taken as "". Stops at a cancel.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            stage = Stage.EXPANDING;
            final int count = Math.max(Math.max(files.length, titles.length),
                    Math.max(descriptions.length, trackTypes.length));

            for (int i = 0; (i < count) && !cancelled; i++) {
                tracks.add(new AudioItem(entry(files, i), entry(titles, i), entry(descriptions, i),
                        entry(trackTypes, i)));
            }

            return this;
        }

        /**
         * Returns the expanded playlist, or null if the expansion was cancelled.
         */
        public Playlist build() {
            stage = Stage.DONE;

            if (cancelled) {
                return null;
            }

            final Playlist playlist = new Playlist(id, title);
            playlist.conformance = conformance;
            playlist.creator = creator;
            playlist.generator = generator;
            playlist.created = created;
            playlist.description = description;
            playlist.album = album;
            playlist.artist = artist;
            playlist.artwork = artwork;
            playlist.tracks.addAll(tracks);

            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPreparing() {
            return !cancelled && (stage == Stage.PREPARING);
        }

        public boolean isExpanding() {
            return !cancelled && (stage == Stage.EXPANDING);
        }

        private static String entry(String[] values, int index) {
            return (index < values.length) ? values[index] : "";
        }
    }
}
