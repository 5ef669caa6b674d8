package com.brivoro.KpopSongRedVelvet;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. A snapshot of it is a properties file in the app's files folder:
 * the time it was saved, the playlist's texts and each track's file, title, description and type.
 */
public class Playlist
{
    private static final String TIMESTAMP = "timestamp", TRACKS = "tracks";

    public static class Track
    {
        public final String file, title, description, type;

        Track(String file, String title, String description, String type)
        {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id, title, description, artist, album, artwork;
    public final List<Track> tracks = new ArrayList<>();

    private Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Builds the playlist from the snapshot that the loader read.
     */
    public Playlist(PlaylistLoader loader, Context context)
    {
        // this(...) must come first, so the snapshot field is read directly there.
        this(loader.snapshot.getProperty("id"), loader.snapshot.getProperty("title"));
        final Properties snapshot = loader.snapshot;
        description = snapshot.getProperty("description");
        artist = snapshot.getProperty("artist");
        album = snapshot.getProperty("album");
        artwork = snapshot.getProperty("artwork");
        // A loader that never loaded has an empty snapshot, giving zero tracks and null texts.
        final int count = Integer.parseInt(snapshot.getProperty(TRACKS, "0"));
        for (int i = 0; i < count; i += 1)
        {
            // Example: track 2's title is under "track.2.title".
            final String track = "track." + i + ".";
            // Missing track keys give null fields.
            tracks.add(new Track(snapshot.getProperty(track + "file"), snapshot.getProperty(track + "title"),
                snapshot.getProperty(track + "description"), snapshot.getProperty(track + "type")));
        }
    }

    private static void put(Properties snapshot, String name, String value)
    {
        // Properties rejects null values, so null fields are left out and read back as null.
        if (value != null)
        {
            snapshot.setProperty(name, value);
        }
    }

    private static String item(String[] values, int i)
    {
        // A null or short array gives null past its end. Example: one title for three files gives
        // tracks 1 and 2 null titles.
        return values != null && i < values.length ? values[i] : null;
    }

    /**
     * Loads a snapshot (constructed without a playlist) or saves one (constructed with it).
     */
    public static class PlaylistLoader
    {
        public enum LoadState
        {
            PENDING, RUNNING, LOADED, FAILED, CANCELLED
        }

        /**
         * This is volatile, so CANCELLED set from another thread is seen by load's checks.
         */
        public volatile LoadState state = LoadState.PENDING;
        public long timestampMillis;
        private final Playlist playlist;
        /**
         * The snapshot is replaced only by a load that parsed fully. A failed load keeps the
         * previous one.
         */
        private Properties snapshot = new Properties();

        public PlaylistLoader()
        {
            this(null);
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == LoadState.CANCELLED;
        }

        /** A cancelled loader keeps that state. */
        private void setState(LoadState newState)
        {
            if (!isCancelled())
            {
                state = newState;
            }
        }

        public void load(Context context, String filename) throws IOException
        {
            setState(LoadState.RUNNING);
            // A cancelled loader returns without reading or throwing.
            if (isCancelled())
            {
                return;
            }
            final Properties read = new Properties();
            try (InputStream in = context.openFileInput(filename))
            {
                read.load(in);
                // Both TIMESTAMP and TRACKS must parse, or the file is unreadable. The track count
                // is parsed only as a check, and a missing key fails here too.
                timestampMillis = Long.parseLong(read.getProperty(TIMESTAMP));
                Integer.parseInt(read.getProperty(TRACKS));
            }
            catch (FileNotFoundException ex)
            {
                setState(LoadState.FAILED);
                throw ex;
            }
            catch (IOException | RuntimeException ex)
            {
                setState(LoadState.FAILED);
                throw new IOException("Unreadable playlist snapshot " + filename, ex);
            }
            snapshot = read;
            // A cancel during the read keeps CANCELLED, but the snapshot is still replaced.
            setState(LoadState.LOADED);
        }

        /**
         * This needs a loader made with a playlist. It leaves state unchanged.
         */
        public void save(Context context, String filename) throws IOException
        {
            final Properties written = new Properties();
            written.setProperty(TIMESTAMP, Long.toString(System.currentTimeMillis()));
            put(written, "id", playlist.id);
            put(written, "title", playlist.title);
            put(written, "description", playlist.description);
            put(written, "artist", playlist.artist);
            put(written, "album", playlist.album);
            put(written, "artwork", playlist.artwork);
            written.setProperty(TRACKS, Integer.toString(playlist.tracks.size()));
            for (int i = 0; i < playlist.tracks.size(); i += 1)
            {
                final Track track = playlist.tracks.get(i);
                put(written, "track." + i + ".file", track.file);
                put(written, "track." + i + ".title", track.title);
                put(written, "track." + i + ".description", track.description);
                put(written, "track." + i + ".type", track.type);
            }
            // MODE_PRIVATE replaces any earlier snapshot of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
            {
                written.store(out, null);
            }
        }
    }

    /**
     * Builds a playlist from string arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistExpander
    {
        public enum ExpandState
        {
            PENDING, RUNNING, EXPANDED, CANCELLED
        }

        public volatile ExpandState state = ExpandState.PENDING;
        public String description, artist, album, artwork;
        private final String id, title;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        /**
         * Calls add up: each appends more tracks. files must not be null; its length sets how many
         * tracks are added.
         */
        public PlaylistExpander withTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            if (!isCancelled())
            {
                state = ExpandState.RUNNING;
            }
            // A cancel stops adding mid-way.
            for (int i = 0; i < files.length && !isCancelled(); i += 1)
            {
                tracks.add(new Track(files[i], item(titles, i), item(descriptions, i), item(trackTypes, i)));
            }
            return this;
        }

        /**
         * @return the playlist, or <code>null</code> when cancelled.
         */
        public Playlist build()
        {
            final Playlist playlist = new Playlist(id, title);
            playlist.description = description;
            playlist.artist = artist;
            playlist.album = album;
            playlist.artwork = artwork;
            // The tracks are copied, so later withTracks calls leave a built playlist unchanged.
            playlist.tracks.addAll(tracks);
            if (!isCancelled())
            {
                state = ExpandState.EXPANDED;
            }
            // This returns null when cancelled, even though a playlist was built.
            return isCancelled() ? null : playlist;
        }

        public void cancel()
        {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == ExpandState.CANCELLED;
        }
    }
}
