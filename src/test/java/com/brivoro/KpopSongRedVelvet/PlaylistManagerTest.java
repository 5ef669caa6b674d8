/*
 * Feeds load, expand, save and cancel requests straight to the playlist manager service's worker.
 * It checks the one local broadcast each request sends, the current playlist it leaves and the
 * files it writes. Requests and replies are intents named by the manager's prefix plus "action."
 * or "broadcast." and a name, and a STATUS extra tells why a request failed. Test playlists begin
 * as small key=value snapshot files in the app's private storage.
 */
package com.brivoro.KpopSongRedVelvet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Every request action and reply action is built from this prefix, so the filter and the test
     * intents follow whatever prefix the manager reports.
     */
    private static final String PREFIX = Audioplayer_1606112943_92f61519d3_PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.brivoro.KpopSongRedVelvet.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts collected by the receiver. handle clears this list before each request, so its
     * count of one belongs to that request alone.
     */
    private final List<Intent> received = new ArrayList<>();
    private Audioplayer_1606112943_92f61519d3_PlaylistManager manager;

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        // Only these five replies are recorded, and a reply with any other action would fail
        // handle's count.
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // A filter accepts an intent only if each of the intent's categories is in the filter, so
        // this lets replies carrying the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The service is created but never started, so tests call onHandleIntent themselves on the
        // test thread and get results at once.
        manager = Robolectric.buildIntentService(Audioplayer_1606112943_92f61519d3_PlaylistManager.class).create().get();
        // The current playlist is static and outlives a test, so it is cleared before each one.
        Audioplayer_1606112943_92f61519d3_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Hands the intent to the service's worker and returns the one broadcast it sent. */
    private Intent handle(Intent intent) {
        received.clear();
        manager.onHandleIntent(intent);
        // Local broadcasts are delivered through the main looper, so the looper must run before
        // received holds anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());
        return received.get(0);
    }

    private static Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action).putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * The four platform string arrays serve as files, titles, descriptions and track types, and
     * their lengths and entries are what the tracks are checked against.
     */
    private Intent expand(String filename, boolean save) {
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", android.R.array.phoneTypes)
                .putExtra(EXTRA + "TITLES_RES_ID", android.R.array.emailAddressTypes)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", android.R.array.postalAddressTypes)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", android.R.array.organizationTypes)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void snapshot(String filename, long timestamp) throws IOException {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // These key=value lines form a snapshot: a millisecond timestamp for the age checks,
            // the playlist id and title, and zero tracks.
            out.write(("timestamp=" + timestamp + "\nid=p1\ntitle=Mix\ntracks=0\n").getBytes());
        }
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void loadTakesAFreshSnapshot() throws IOException {
        snapshot("fresh", System.currentTimeMillis());
        // Loading makes the snapshot current and hands that same playlist to AudioService.
        final Intent loaded = handle(Audioplayer_1606112943_92f61519d3_PlaylistManager.createLoadIntent(app, "fresh"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("Mix", Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist().title);
        assertEquals(Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
    }

    @Test
    public void staleMissingAndUnnamedSnapshotsAreNotLoaded() throws IOException {
        snapshot("old", System.currentTimeMillis() - 10000);
        assertEquals("STALE", status(handle(intent("LOAD", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 5000L))));
        snapshot("future", System.currentTimeMillis() + 60000);
        // With no MAX_AGE extra, a snapshot dated a minute ahead is still reported as stale.
        final Intent future = handle(intent("LOAD", "future"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", future.getAction());
        assertEquals("STALE", status(future));
        // A missing file gives NOT_FOUND, while an empty name gives an ERROR broadcast rather than
        // PLAYLIST_NOT_LOADED.
        assertEquals("NOT_FOUND", status(handle(intent("LOAD", "none"))));
        final Intent unnamed = handle(intent("LOAD", ""));
        assertEquals(PREFIX + "broadcast.ERROR", unnamed.getAction());
        assertEquals("ERROR_LOADING", status(unnamed));
        assertNull(Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void expandGivesTheTracksAndSavesThemWhenAsked() throws IOException {
        snapshot("to-expand", System.currentTimeMillis());
        handle(Audioplayer_1606112943_92f61519d3_PlaylistManager.createLoadIntent(app, "to-expand"));
        final String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);

        // Without saving, expanding gives one track per entry of the files array and writes no
        // file under the given name.
        final Intent expanded = handle(expand("expanded", false));
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
        assertEquals("p1", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(files.length, Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist().tracks.size());
        assertEquals(Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist(), AudioService.getPlaylist());
        assertTrue(!app.getFileStreamPath("expanded").exists());

        received.clear();
        // Called directly because this request sends two broadcasts, which handle would reject.
        // The SAVED reply is the second of the two.
        manager.onHandleIntent(expand("expanded", true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());

        // Cleared, so the reload can only pass by reading the saved file.
        Audioplayer_1606112943_92f61519d3_PlaylistManager.setCurrentPlaylist(null);
        handle(Audioplayer_1606112943_92f61519d3_PlaylistManager.createLoadIntent(app, "expanded"));
        final Playlist reloaded = Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist();
        assertEquals("Mix", reloaded.title);
        assertEquals(files.length, reloaded.tracks.size());
        // Index 1 checks that files and titles are paired by their positions in the arrays.
        assertEquals(files[1], reloaded.tracks.get(1).file);
        assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes)[1], reloaded.tracks.get(1).title);
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndFailsWithoutOne() throws IOException {
        // With no current playlist, saving and expanding both fail, each with its own status.
        assertEquals("ERROR_SAVING", status(handle(intent("SAVE", "saved"))));
        assertEquals("ERROR_EXPANDING", status(handle(expand("saved", true))));

        snapshot("to-save", 1000);
        // Timestamp 1000 is decades old, yet the SAVED reply below shows that this load still made
        // the snapshot current.
        handle(Audioplayer_1606112943_92f61519d3_PlaylistManager.createLoadIntent(app, "to-save"));
        assertEquals("ERROR_SAVING", status(handle(intent("SAVE", ""))));
        final Intent saved = handle(intent("SAVE", "saved"));
        assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
        assertEquals("saved", saved.getStringExtra(EXTRA + "FILENAME"));
        // saved with the current time: fresh under a one-day limit
        assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", handle(intent("LOAD", "saved")).getAction());
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws IOException {
        snapshot("cancelled", System.currentTimeMillis());
        handle(Audioplayer_1606112943_92f61519d3_PlaylistManager.createLoadIntent(app, "cancelled"));
        final Playlist before = Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist();
        // The cancel goes through onStartCommand rather than the worker entry, and afterwards load
        // and expand each report that they were cancelled.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        assertEquals("CANCELLED_LOADING", status(handle(intent("LOAD", "cancelled"))));
        assertEquals("CANCELLED_EXPANDING", status(handle(expand("cancelled", true))));
        assertEquals(before, Audioplayer_1606112943_92f61519d3_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void statusIsReadableWhileTheServiceWorks() throws IOException {
        snapshot("watched", System.currentTimeMillis());
        handle(Audioplayer_1606112943_92f61519d3_PlaylistManager.createLoadIntent(app, "watched"));
        final List<String> seen = new ArrayList<>();
        // On each preference change, records the status and the three busy flags as the static
        // readers return them.
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (prefs, key) -> seen.add(
                Audioplayer_1606112943_92f61519d3_PlaylistManager.readStatus(app)
                + (Audioplayer_1606112943_92f61519d3_PlaylistManager.isLoading(app) ? " loading" : "")
                + (Audioplayer_1606112943_92f61519d3_PlaylistManager.isExpanding(app) ? " expanding" : "")
                + (Audioplayer_1606112943_92f61519d3_PlaylistManager.isSaving(app) ? " saving" : ""));
        // The manager keeps its status in this preferences file. The listener stays in a local
        // because SharedPreferences holds its listeners only weakly.
        app.getSharedPreferences("com.brivoro.KpopSongRedVelvet.Audioplayer_1606112943_92f61519d3.PlaylistManager",
                Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(listener);
        manager.onHandleIntent(expand("watched", true));
        manager.onHandleIntent(Audioplayer_1606112943_92f61519d3_PlaylistManager.createLoadIntent(app, "watched"));
        // Each state name is followed by its outcome, and no busy flag is set when an outcome is
        // written. The reload reads FRESH because the file was just saved.
        assertEquals(List.of("EXPANDING loading expanding saving", "EXPANDED", "SAVING saving", "SAVED",
                "LOADING loading", "FRESH"), seen);
    }
}
