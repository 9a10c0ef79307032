/*
 * Models a playlist and its tracks, with two helpers that build one. PlaylistLoader fills a
 * playlist from its JSON file or writes one out, and PlaylistExpander assembles tracks from
 * parallel string arrays. Both keep a volatile state that another thread may set to CANCELLED.
 * They check that state between steps and never overwrite it with a success state. Finished
 * playlists come out through the copy constructor, so the result has its own track list, apart
 * from the builder's.
 */
package com.quavebex.surgaku;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, display fields and tracks. A playlist file, in the app's private
 * files, is one JSON object: {"timestamp": the time it was saved, "id", "name", "title",
 * "description", "subtitle", "artwork", "tracks": [{"file", "title", "description", "trackType"}]}.
 */
public class Playlist {
    public String id, name, title, description, subtitle, artwork;
    /**
     * The list reference is final, but its contents can change and are not synchronized.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file, title, description, trackType;

        Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    Playlist() {
    }

    private Playlist(Playlist source) {
        id = source.id;
        name = source.name;
        title = source.title;
        description = source.description;
        subtitle = source.subtitle;
        artwork = source.artwork;
        // Track fields are final, so only the list is copied, and both playlists hold the same
        // Track objects.
        tracks.addAll(source.tracks);
    }

    /** Makes a playlist of what the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // The context is not used. The loader's playlist is copied as it stands, whatever the
        // loader's state.
        this(loader.playlist);
    }

    /** Reads a playlist file (the no-argument constructor) or writes one (the playlist's). */
    public static class PlaylistLoader {
        public enum LoadState { NEW, RUNNING, LOADED, FAILED, CANCELLED }

        /**
         * Volatile, because another thread may set CANCELLED while load runs.
         */
        public volatile LoadState state = LoadState.NEW;
        /** The time the file was saved, from the file. */
        public long timestamp;
        /**
         * load fills this playlist in place, and save writes it out.
         */
        private final Playlist playlist;

        public PlaylistLoader() {
            this(new Playlist());
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Ends LOADED, or FAILED when the file holds no playlist. */
        public void load(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // A missing file throws FileNotFoundException out of load, and the state then stays
            // RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                final byte[] buffer = new byte[8192];
                // Cancelling stops only the reading. The bytes read so far are still parsed, but
                // the state stays CANCELLED in either outcome.
                for (int n; (n = in.read(buffer)) >= 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                // getLong, getString and getJSONArray throw when timestamp, id or tracks is
                // missing, which ends in FAILED. optString with a null fallback leaves absent
                // display fields null.
                final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist.id = json.getString("id");
                playlist.name = json.optString("name", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.subtitle = json.optString("subtitle", null);
                playlist.artwork = json.optString("artwork", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    final JSONObject track = tracks.getJSONObject(i);
                    // Tracks parsed before a failure stay in the list, so a FAILED load can leave
                    // the playlist half filled.
                    playlist.tracks.add(new Track(track.getString("file"), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                // Checking for RUNNING keeps a CANCELLED that was set during parsing from being
                // overwritten.
                if (state == LoadState.RUNNING) {
                    state = LoadState.LOADED;
                }
            } catch (JSONException e) {
                if (state == LoadState.RUNNING) {
                    state = LoadState.FAILED;
                }
            }
        }

        /** Writes the playlist with the current time. */
        public void save(Context context, String filename) throws IOException {
            try {
                final JSONArray tracks = new JSONArray();
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // put with a null value leaves the key out, so null fields come back null on load.
                // A null id, though, makes a later load fail at getString.
                final JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("name", playlist.name).put("title", playlist.title)
                        .put("description", playlist.description).put("subtitle", playlist.subtitle)
                        .put("artwork", playlist.artwork).put("tracks", tracks);
                // The JSON is fully built before the file is opened, so a JSON error never
                // truncates an existing file. MODE_PRIVATE replaces the old contents.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
            } catch (JSONException e) {
                // Wrapped so that callers deal with one exception type.
                throw new IOException(e);
            }
        }
    }

    /** Builds a playlist of the given id and name from string arrays of track fields. */
    public static class PlaylistExpander extends Playlist {
        public enum ExpanderState { NEW, RUNNING, EXPANDED, CANCELLED }

        public volatile ExpanderState state = ExpanderState.NEW;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds a track for each file, with the other fields at the same index where they have one. */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only NEW moves to RUNNING, so a call after build or cancel keeps that state.
            if (state == ExpanderState.NEW) {
                state = ExpanderState.RUNNING;
            }
            // A cancel stops the adding part way, and tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        private static String at(String[] values, int index) {
            // A shorter array gives null at the missing indexes, and entries past files.length are
            // ignored. Example: three files with two titles give the third track a null title.
            return index < values.length ? values[index] : null;
        }

        /**
         * A copy is returned even when cancelled, and the state stays CANCELLED, so callers check
         * isCancelled to tell the cases apart.
         */
        public Playlist build() {
            if (state == ExpanderState.RUNNING) {
                state = ExpanderState.EXPANDED;
            }
            return new Playlist(this);
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
