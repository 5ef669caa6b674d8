package com.brivoro.KpopSongRedVelvet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String ACTION = "com.brivoro.KpopSongRedVelvet.AudioCache.action.";
    private static final String BROADCAST = "com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.";
    private static final String EXTRA = "com.brivoro.KpopSongRedVelvet.extra.";
    /**
     * setUp fills this with the repeating byte pattern of i, so a short or shifted copy fails the
     * byte comparison.
     */
    private static final byte[] SONG = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();
    private HttpServer server;
    private String url;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 takes any free port; url is built from the one chosen.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Paths starting /song get the audio body as audio/mpeg. Everything else gets a small
            // HTML page, and /missing gets 404.
            final byte[] body = path.startsWith("/song") ? SONG : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.startsWith("/song") ? "audio/mpeg" : "text/html");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        final IntentFilter filter = new IntentFilter();
        // Only the AudioCache service's own broadcasts are collected. Worker broadcasts have other
        // prefixes, such as AudioCacheLoader.broadcast.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "SAVED",
                "LOADED", "ERROR", "STATUS_CHANGE"}) {
            filter.addAction(BROADCAST + name);
        }
        // Every broadcast carries CATEGORY_DEFAULT, and a filter matches only when it lists all of
        // an intent's categories.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // Binding in-process hands back the service object, so its methods are called directly.
        service = ((ServiceBinder<AudioCacheService>) Robolectric.buildService(AudioCacheService.class).create().get()
                .onBind(new Intent())).getService();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String action, String... extras) {
        final Intent intent = new Intent(ACTION + action);
        // Extras come in name and value pairs: start("SAVE_CACHE", "FILENAME", "x") puts FILENAME
        // = "x".
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        }
        service.onStartCommand(intent, 0, 1);
    }

    /** Runs the next service that was started, as Android would, and delivers its broadcasts. */
    private Intent runNext() throws Exception {
        return run(shadowOf(app).getNextStartedService());
    }

    private Intent run(Intent intent) throws Exception {
        assertNotNull("a service was started", intent);
        // Robolectric only records started services, so each is built here and its onHandleIntent
        // is run on the test thread. Its cancelled flag is never set.
        final IntentService started = (IntentService) Robolectric.buildService(
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class), intent).create().get();
        final Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(started, intent);
        // Local broadcasts are posted to the main looper and arrive only when it is idled.
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        // This polls up to 500 times, 10 ms apart, about 5 seconds in all, for work done on
        // background threads.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private Intent last(String name) {
        // Broadcasts are delivered first, then the newest match is returned.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = received.size() - 1; i >= 0; i--) {
            if ((BROADCAST + name).equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    private String download(String key) throws Exception {
        start("DOWNLOAD", "FROM_URI", key);
        assertEquals(FileDownloader.class.getName(), runNext().getComponent().getClassName());
        return service.getEntryPath(key);
    }

    @Test
    public void downloadCachesPinsReportsAndAutoplays() throws Exception {
        final String key = url + "song.mp3";
        final List<Notification> shown = new ArrayList<>();
        // This is the downloader's own PROGRESS broadcast, which the service also listens to.
        final IntentFilter progressFilter = new IntentFilter("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.PROGRESS");
        progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // the service's receiver came first and has shown the progress
                shown.add(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                        .getNotification(R.id.audio_download_notification));
            }
        }, progressFilter);
        final PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        service.onStartCommand(new Intent(ACTION + "DOWNLOAD").putExtra(EXTRA + "FROM_URI", key)
                .putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay), 0, 1);
        runNext();

        final String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertEquals(key, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
        assertEquals(key, last("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(path.startsWith(service.getCurrentCachePath()));
        final CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.EntryStatus.DOWNLOADED, item.status);
        assertTrue(item.pinned);
        assertEquals(path, service.getEntryLocation(key));
        // The autoplay PendingIntent was sent once the download finished.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        final Notification progress = shown.get(0);
        // The maximum is the Content-Length the server sent: 50000.
        assertEquals(SONG.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a file already cached is not fetched again
        assertTrue(service.downloadFile(key));
        assertEquals(path, last("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedFetchesAndEmptyKeysLeaveNothingCached() throws Exception {
        // missing.mp3 answers 404; page.mp3 answers 200 with a text/html body.
        for (String name : new String[] {"missing.mp3", "page.mp3"}) {
            final String key = url + name;
            received.clear();
            final String path = download(key);
            assertEquals(CacheItem.EntryStatus.ERROR, service.getCacheItem(key).status);
            assertFalse(service.isEntryCached(key));
            assertFalse(new File(path).exists());
            assertNotNull(last("ERROR").getStringExtra(EXTRA + "FILE"));
            assertNull(last("DOWNLOADED"));
        }
        assertFalse(service.downloadFile(""));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());

        // a fetch for a cache file that is no longer the current one fails
        service.switchCache("failed-a", false);
        runNext();
        start("DOWNLOAD", "FROM_URI", url + "missing.mp3");
        // The download is only started here. It is run after the switch, so its result arrives for
        // a cache file no longer current.
        final Intent download = shadowOf(app).getNextStartedService();
        service.switchCache("failed-b", false);
        runNext();
        run(download);
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());
        // no longer pending: asked again, it is fetched again
        download(url + "missing.mp3");
    }

    @Test
    public void deleteRemovesTheFileInTheBackground() throws Exception {
        final String key = url + "song-to-delete.mp3";
        final String path = download(key);
        start("DELETE", "FROM_URI", key);
        // Deletion happens on a background thread, so the test polls.
        await(() -> last("DELETED") != null);
        assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.getCacheItem(key).pinned);
        assertEquals(CacheItem.EntryStatus.READY, service.getCacheItem(key).status);
        assertEquals(key, service.getEntryLocation(key));
        assertFalse(service.removeFromCache(key));
    }

    @Test
    public void saveWritesTheMapOnlyWhenNamedAndChangedIfAsked() throws Exception {
        // With no FILENAME and no current cache file, nothing is started.
        start("SAVE_CACHE");
        assertNull(shadowOf(app).getNextStartedService());

        service.setEntryStatus("k1", CacheItem.EntryStatus.QUEUED);
        start("SAVE_CACHE", "FILENAME", "save-test");
        runNext();
        assertEquals("save-test", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(app.getFileStreamPath("save-test"));
        assertEquals(CacheItem.EntryStatus.QUEUED, saved.getItem("k1").status);

        // nothing changed since the save
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save-test")
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void switchingLoadsTheFileAndTakesItsEntriesOver() throws Exception {
        // The file is written by AudioCacheMap itself, so its format matches what the loader
        // reads.
        final AudioCacheMap stored = new AudioCacheMap(10, null);
        stored.setPath("k", "/music/k.mp3");
        stored.setPinned("k", true);
        stored.writeTo(app.getFileStreamPath("switch-test"));

        service.switchCache("switch-test", false);
        runNext();
        assertEquals("switch-test", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isEntryCached("k"));
        assertEquals("/music/k.mp3", service.getEntryLocation("k"));

        // A missing file ends in an ERROR broadcast from the service.
        start("LOAD_CACHE", "FILENAME", "no-such-file");
        runNext();
        assertNotNull(last("ERROR"));
    }

    @Test
    public void loadOfAFileBeingSavedWaitsForTheSave() throws Exception {
        service.switchCache("deferred-test", false);
        runNext();
        service.setEntryStatus("k", CacheItem.EntryStatus.QUEUED);
        start("SAVE_CACHE");
        // The load waits for the pending save of the same file, so only the saver is started now.
        start("LOAD_CACHE");
        final Intent save = shadowOf(app).getNextStartedService();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(AudioCacheSaver.class.getName(), run(save).getComponent().getClassName());
        assertEquals(AudioCacheLoader.class.getName(), runNext().getComponent().getClassName());
        assertTrue(service.hasEntry("k"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void mergeFoldsAnOldFileInOnceAndDeletesIt() throws Exception {
        service.switchCache("merge-current", false);
        runNext();
        service.setEntryStatus("current", CacheItem.EntryStatus.READY);
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("old", CacheItem.EntryStatus.READY);
        final File oldFile = app.getFileStreamPath("merge-old");
        old.writeTo(oldFile);

        // The loader is started directly, with the merge flag, for a file other than the current
        // one.
        final Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "merge-old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        app.startService(merge);
        runNext();
        assertEquals("merge-old", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.hasEntry("old"));
        assertTrue(service.hasEntry("current"));
        // The old file is deleted in the background after the merge.
        await(() -> !oldFile.exists());

        // the flag keeps a file of that name from being merged again
        received.clear();
        // The file exists again, but its notfound_ flag stops the merge.
        old.writeTo(oldFile);
        app.startService(merge);
        runNext();
        assertNull(last("LOADED"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        service.switchCache("updater-a", false);
        runNext();
        final String key = url + "song-a.mp3";
        start("DOWNLOAD", "FROM_URI", key);
        final Intent download = shadowOf(app).getNextStartedService();
        service.switchCache("updater-b", false);
        runNext();
        run(download);
        // The result is recorded by the updater before DOWNLOADED is broadcast.
        assertNull(last("DOWNLOADED"));
        assertEquals(AudioCacheUpdater.class.getName(), runNext().getComponent().getClassName());

        final String path = last("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        // The current cache file, updater-b, gets no entry.
        assertFalse(service.hasEntry(key));
        final AudioCacheMap a = new AudioCacheMap(10, null);
        a.readFrom(app.getFileStreamPath("updater-a"));
        assertTrue(a.isCached(key));
        assertEquals(CacheItem.EntryStatus.DOWNLOADED, a.getItem(key).status);
    }

    @Test
    public void boundSettersChangeEntriesAndBroadcastStatus() throws Exception {
        service.setEntryProgressStatus("k", 40, CacheItem.EntryStatus.DOWNLOADING);
        assertEquals("DOWNLOADING", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
        assertEquals("k", last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
        service.setEntryProgress("k", 70);
        assertEquals(70, service.getCacheItem("k").progress);
        assertFalse(service.isEntryCached("k"));
        service.setEntryPinned("k", true);
        // Pinned without a path is still not cached.
        assertFalse(service.isEntryCached("k"));
        assertEquals("k", service.getEntryLocation("k"));
        assertFalse(service.hasEntry("other"));
        assertEquals(CacheItem.EntryStatus.READY, service.getCacheItem("other").status);

        // a status change marks the cache unsaved
        service.switchCache("bound-test", false);
        runNext();
        start("SAVE_CACHE", "FILENAME", "bound-test");
        runNext();
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        // The pause keeps the status change from sharing the save's millisecond.
        Thread.sleep(2);
        service.setEntryStatus("k", CacheItem.EntryStatus.READY);
        service.onStartCommand(new Intent(ACTION + "SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), runNext().getComponent().getClassName());
    }

    @Test
    public void fullMapDropsTheOldestUnpinnedEntryAndItsFile() throws Exception {
        final File pinned = File.createTempFile("pinned", ".mp3");
        final File dropped = File.createTempFile("dropped", ".mp3");
        // A directory with a file inside cannot be removed by File.delete, so it acts as an
        // undeletable file.
        final File undeletable = Files.createTempDirectory("undeletable").toFile();
        new File(undeletable, "inside").createNewFile();
        service.switchCache("size-test", false);
        runNext();
        setFile("pinned", pinned, true);
        setFile("dropped", dropped, false);
        setFile("undeletable", undeletable, false);
        // The three entries above plus these fillers bring the map to exactly the default size, so
        // nothing has been dropped yet.
        for (int i = 3; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setEntryStatus("filler" + i, CacheItem.EntryStatus.READY);
        }
        assertNull(last("DELETED"));

        // One over size drops the oldest unpinned entry, "dropped", because "pinned" is skipped.
        service.setEntryStatus("one more", CacheItem.EntryStatus.READY);
        assertEquals(dropped.getPath(), last("DELETED").getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(dropped.exists());
        assertFalse(service.hasEntry("dropped"));

        // The next oldest unpinned entry is the directory. Its delete fails and is reported as
        // ERROR.
        service.setEntryStatus("and another", CacheItem.EntryStatus.READY);
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(pinned.exists());
        assertTrue(service.hasEntry("pinned"));
    }

    private void setFile(String key, File file, boolean pinned) {
        // The status set creates the entry, so the order of setFile calls sets the entries' age.
        service.setEntryStatus(key, CacheItem.EntryStatus.DOWNLOADED);
        service.setEntryPinned(key, pinned);
        // The path is set on the returned item in place, which relies on getCacheItem giving the
        // map's own item for an existing key.
        service.getCacheItem(key).path = file.getPath();
    }
}
