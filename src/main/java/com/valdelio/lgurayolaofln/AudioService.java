package com.valdelio.lgurayolaofln;

/**
 * The audio side's hold on the playlist to play: the playlist manager hands it each playlist that
 * it loads or expands, and the latest one is kept.
 */
public final class AudioService {

    // The playlist most recently handed over.
    static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
