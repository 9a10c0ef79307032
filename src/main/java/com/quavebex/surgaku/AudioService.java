/*
 * Holds the last playlist the playlist manager handed over, in a static volatile field that any
 * thread can read.
 */
package com.quavebex.surgaku;

/**
 * The player. Only the hooks that the playlist manager calls are written here: they keep the
 * playlist that the player was told of; the rest of the player is not part of this project.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
