package com.brivoro.KpopSongRedVelvet;

/**
 * Stand-in for the app's playback service, of which this code calls only the two playlist hooks:
 * it keeps the playlist it is given. No player is written.
 */
public final class AudioService
{
    /**
     * This is volatile, so a playlist set on one thread is seen by readers on another.
     */
    private static volatile Playlist playlist;

    private AudioService()
    {
    }

    static void onPlaylistLoaded(Playlist loaded)
    {
        playlist = loaded;
    }

    /**
     * Loaded and expanded playlists share the field; the last call wins.
     */
    static void onPlaylistExpanded(Playlist expanded)
    {
        playlist = expanded;
    }

    static Playlist getPlaylist()
    {
        return playlist;
    }
}
