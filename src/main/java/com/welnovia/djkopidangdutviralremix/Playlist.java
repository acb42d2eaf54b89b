/*
 * Holds a playlist's fields and tracks, with two ways to produce one. PlaylistFile loads a
 * Playlist from, or writes one to, a JSON file in the app's private files. PlaylistExpander
 * assembles one from parallel string arrays. Both poll a volatile state of type
 * PlaylistFile.State, so another thread can cancel them, but only at set points. A PlaylistFile
 * keeps one playlist: the one given to its constructor, replaced by each load that parses fully.
 */
package com.welnovia.djkopidangdutviralremix;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. The playlist managers load it from and save it to the app's private
 * files (PlaylistFile) and build its tracks from string arrays (PlaylistExpander).
 */
public class Playlist {

    public String id;
    public String name;
    public String title;
    public String author;
    public String artwork;
    public String baseUrl;
    public String description;
    public String genre;
    public String language;
    /**
     * Final and never replaced; load and PlaylistExpander.build fill it by adding to it.
     */
    public final List<AudioItem> tracks = new ArrayList<AudioItem>();

    /**
     * Reads or writes one playlist as JSON in the app's private files. Setting state to CANCELLED
     * from another thread stops a load or write that has not finished.
     */
    public static class PlaylistFile {

        public enum State { PENDING, RUNNING, DONE, CANCELLED, FAILED }

        /**
         * Volatile so that a CANCELLED set from another thread is seen by the next check in load
         * or write. PENDING only holds until the first load or write.
         */
        public volatile State state = State.PENDING;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Set by the one-argument constructor for write, and replaced by load only after the whole
         * file has parsed.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException for a missing file, IOException for one that can't be read
         * or parsed; both leave the state FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A file cancelled before loading reads nothing and keeps its state and playlist.
            if (state == State.CANCELLED) {
                return;
            }
            // Overwrites DONE or FAILED as well, so one PlaylistFile can be loaded again.
            state = State.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // Throws FileNotFoundException when the file is absent, which the catch below
                // turns into FAILED.
                FileInputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A cancel that arrives during the read stops here, before parsing, and leaves the
                // old playlist in place.
                if (state == State.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist read = new Playlist();
                // Keys that are missing become null. write puts null fields, which JSONObject.put
                // drops, so null values survive a write and a load.
                read.id = json.optString("id", null);
                read.name = json.optString("name", null);
                read.title = json.optString("title", null);
                read.author = json.optString("author", null);
                read.artwork = json.optString("artwork", null);
                read.baseUrl = json.optString("baseUrl", null);
                read.description = json.optString("description", null);
                read.genre = json.optString("genre", null);
                read.language = json.optString("language", null);
                // A file without a tracks array fails to parse and leaves the state FAILED. An
                // empty array gives a playlist with no tracks.
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    read.tracks.add(new AudioItem(track.optString("title", null),
                            track.optString("description", null), track.optString("path", null),
                            track.optString("trackType", null)));
                }
                // Also required; a file without timestamp fails. Because it is assigned before the
                // playlist, a later failure can't leave a new playlist with an old time.
                timestamp = json.getLong("timestamp");
                playlist = read;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancel that lands during parsing keeps the state CANCELLED, even though the
            // playlist was already replaced.
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        /**
         * Writes the playlist this file was made with, stamped with the current time.
         */
        public void write(Context context, String filename) throws IOException {
            // A write cancelled before it starts leaves any existing file untouched.
            if (state == State.CANCELLED) {
                return;
            }
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Needs a playlist, either from the constructor or from an earlier load. A
                // PlaylistFile made with no argument and never loaded has none to write.
                json.put("id", playlist.id);
                json.put("name", playlist.name);
                json.put("title", playlist.title);
                json.put("author", playlist.author);
                json.put("artwork", playlist.artwork);
                json.put("baseUrl", playlist.baseUrl);
                json.put("description", playlist.description);
                json.put("genre", playlist.genre);
                json.put("language", playlist.language);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    JSONObject track = new JSONObject();
                    track.put("title", item.title);
                    track.put("description", item.description);
                    track.put("path", item.path);
                    track.put("trackType", item.trackType);
                    tracks.put(track);
                }
                json.put("tracks", tracks);
                // Updated before the cancel check and the file write, so timestamp changes even
                // when the write is cancelled or fails.
                timestamp = System.currentTimeMillis();
                json.put("timestamp", timestamp);
                // The last point where a cancel is heeded; once the file is open the JSON is
                // written whole.
                if (state == State.CANCELLED) {
                    return;
                }
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending to
                // them.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            if (state != State.CANCELLED) {
                state = State.DONE;
            }
        }

        /**
         * The playlist read by load, or null if none was read.
         */
        public Playlist getPlaylist(Context context) {
            // Returns the field as it stands, which is the constructor's playlist until a full
            // load replaces it. The context is not consulted.
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }
    }

    /**
     * Builds a playlist with the given id and name from the fields set on it and one track for
     * each entry of a files array. cancel() stops it between tracks.
     */
    public static class PlaylistExpander {

        /**
         * Fixed at construction; the descriptive fields below are set directly by the caller
         * before build.
         */
        public final String id;
        public final String name;
        public String title;
        public String author;
        public String artwork;
        public String baseUrl;
        public String description;
        public String genre;
        public String language;
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * Reuses PlaylistFile.State but only ever holds PENDING, RUNNING, DONE or CANCELLED.
         */
        private volatile PlaylistFile.State state = PlaylistFile.State.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per entry of files, with the title, description and track type at the
         * same index.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] trackTypes) {
            // An expander cancelled before it starts adds no tracks.
            if (state == PlaylistFile.State.CANCELLED) {
                return this;
            }
            state = PlaylistFile.State.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files. With 3 files
            // and 2 titles, two tracks are added, then an ArrayIndexOutOfBoundsException leaves
            // the state RUNNING. A second call appends to the tracks already added.
            for (int i = 0; i < files.length; i++) {
                // Tracks added before the cancel stay in the list, so build can still return a
                // partial playlist.
                if (state == PlaylistFile.State.CANCELLED) {
                    return this;
                }
                tracks.add(new AudioItem(titles[i], descriptions[i], files[i], trackTypes[i]));
            }
            if (state != PlaylistFile.State.CANCELLED) {
                state = PlaylistFile.State.DONE;
            }
            return this;
        }

        /**
         * Copies the fields as they are at the time of the call, whatever the state, even if
         * cancelled. The new playlist gets its own list, so a later expand does not change it.
         */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = title;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.baseUrl = baseUrl;
            playlist.description = description;
            playlist.genre = genre;
            playlist.language = language;
            playlist.tracks.addAll(tracks);
            return playlist;
        }

        public void cancel() {
            // Only seen at the next check in expand; a track being added at that moment is
            // finished first.
            state = PlaylistFile.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.State.CANCELLED;
        }
    }
}
