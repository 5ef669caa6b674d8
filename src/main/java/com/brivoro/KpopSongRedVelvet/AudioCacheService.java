package com.brivoro.KpopSongRedVelvet;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get a ServiceBinder wrapping this instance from onBind and call the public methods
 * directly, while other components send start-command actions; both paths end in the same cache,
 * save, load and download methods.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * Obtained in onCreate; every broadcast this service sends or listens for goes through it, so
     * delivery stays inside the app's process and receivers run on the main thread.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Keys of downloads queued here or reported DOWNLOADING that have not yet ended; null rather
     * than empty when nothing is pending, so readers check for null first, as isDownloadPending
     * does.
     */
    private Set<String> pendingDownloads;
    /**
     * Time of the latest status change, load or merge; hasUnsavedChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only by a SAVED reply, and then to the saveStartTime of that save rather than to the
     * time the reply arrived.
     */
    private long lastSaveTime;
    /**
     * Stamped when startSaver launches the saver. Example: a change at 1000 ms and a save started
     * at 1200 ms give lastSaveTime 1200 on SAVED; a change at 1300 ms made while the save ran
     * still exceeds 1200, so the map counts as unsaved.
     */
    private long saveStartTime;
    /**
     * Number of startForegroundNotification calls not yet matched by stopForegroundNotification;
     * each download that raises the notification adds one and each release removes one.
     */
    private int foregroundCount;

    private NotificationManager notificationManager;
    /**
     * Built once by getNotificationBuilder and reused for the foreground notification and every
     * progress update, so text and progress set by one update stay on it until a later update
     * overwrites them.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Name of the cache file the current map belongs to, empty until switchCache sets it. Save and
     * load commands without a filename fall back to it, and downloader replies compare their
     * AUDIO_CACHE_FILENAME extra with it.
     */
    String currentFilename = "";

    /**
     * Name of the cache file whose load is in flight, empty when none; loadCache ignores a second
     * request for that name, and loader replies and onDestroy clear it.
     */
    private String loadingFilename;
    /**
     * Name of the cache file whose save is in flight, empty when none; startSaver drops a second
     * save of that name, loadCache defers loads of it, and saver replies for other names are
     * ignored.
     */
    private String savingFilename;

    /**
     * A load that loadCache deferred because its file was being saved; the saver receiver replays
     * it after SAVED, CANCELLED or ERROR for that save.
     */
    private String pendingLoadFilename = "";

    /**
     * Each receiver is registered in onCreate only while its field is null and the field is nulled
     * in onDestroy, so a non-null field means its receiver is registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to each map this service creates or adopts; the map reports a deletion with key, path
     * and result, and success becomes a DELETED broadcast while failure becomes an ERROR broadcast
     * whose message names the path.
     */
    private AudioCacheMap.DeleteCallback cacheListener = (key, path, successful) -> {
        if (successful) {
            broadcastDeleted(key, path);
        }
        else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Must stay below cacheListener: field initializers run in textual order, so declared above it
     * the map would be handed null. This map has no statusListener until onCreate attaches
     * statusCallback.
     */
    AudioCacheMap currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);

    /**
     * Optional outside listener; statusCallback forwards each status change to it after
     * broadcasting, when it is non-null.
     */
    private AudioCacheController.StatusListener statusListener;

    /**
     * Installed as statusListener on each map the service adopts, in onCreate, switchCache and the
     * merge-on-load step. The change time is stamped first, so the change counts as unsaved before
     * any listener reacts, and only then is it broadcast and forwarded.
     */
    private AudioCacheController.StatusListener statusCallback = (key, status) -> {
        // update last change timestamp
        this.lastChangeTime = System.currentTimeMillis();
        broadcastStatusChange(key, status);
        if (this.statusListener != null) {
            this.statusListener.onStatusChanged(key, status);
        }
    };


    /**
     * The system creates the service through this no-argument constructor before a Context is
     * attached, so setup that needs resources or system services waits for onCreate.
     */
    public AudioCacheService() {
        // do nothing
    }

    /**
     * Every new map holds up to 1024 entries.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * Creates the notification channel, makes sure a real map is current with statusCallback
     * attached, and registers the four reply receivers, each guarded by a null check.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26 on and notifications posted there need one; the
        // id audio_cache must match the one given to the builder in getNotificationBuilder. Low
        // importance and no lights, vibration, badge or lock-screen display keep the download
        // notice quiet.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // currentCache is null after onDestroy and may be the EMPTY_CACHE placeholder; either is
        // replaced by a new map of default size before use.
        if (this.currentCache == null || this.currentCache == AudioCacheMap.EMPTY_CACHE) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
        }

        // Without this, status changes in the map would neither stamp lastChangeTime nor be
        // broadcast, so saveIfChanged would not see them as changes.
        this.currentCache.statusListener = this.statusCallback;

        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.ERROR");
            // IntentFilter matching rejects an intent that carries a category the filter lacks, so
            // this category lets the filter accept replies sent with CATEGORY_DEFAULT, the
            // category this service also puts on its own broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            this.localBroadcastManager.registerReceiver(this.downloaderReceiver, filter);
        }

        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.KpopSongRedVelvet.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            this.localBroadcastManager.registerReceiver(this.saverReceiver, filter);
            // Cleared at registration so no save counts as in flight; startSaver compares keys
            // against this value.
            savingFilename = "";
        }

        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            this.localBroadcastManager.registerReceiver(this.loaderReceiver, filter);
            // Likewise cleared, so the first loadCache call is not taken for a repeat of a running
            // load.
            loadingFilename = "";
        }

        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            this.localBroadcastManager.registerReceiver(this.updaterReceiver, filter);
        }
    }

    /**
     * Returning true asks the system to call onRebind instead of onBind when clients bind again
     * after all had unbound; onRebind is not overridden here.
     */
    public boolean onUnbind(final Intent intent) {
        return true;
    }

    /**
     * Unregisters the receivers first so no reply is handled mid-teardown, then starts a final
     * save if needed, and only after that detaches the map's callbacks and drops the map.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            savingFilename = "";
        }

        if (this.loaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            loadingFilename = "";
        }

        if (this.updaterReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        // Must come before currentCache is set to null, since startSaver returns without acting on
        // a null cache; startSaver also registers the map under currentFilename in the static
        // registry, which outlives this instance.
        saveIfChanged();
        if (currentCache != null) {
            // The map can stay reachable through the static registry, so its callbacks are cut to
            // keep it from calling into this destroyed service.
            currentCache.statusListener = null;
            currentCache.deleteCallback = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    public void onLowMemory() {
        super.onLowMemory();
    }

    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Each bind returns a new ServiceBinder around this same instance.
     */
    public IBinder onBind(final Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Saves the current map under currentFilename when something changed since the last successful
     * save began; startSaver drops it if the name is empty or a save of that name is already
     * running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            // lastSaveTime is set only when the saver reports SAVED.
            startSaver(this.currentFilename, this.currentCache);
        }
    }

    /**
     * Dispatches on the action string; unknown actions fall through to the return.
     * START_NOT_STICKY means the system does not recreate the service after killing it unless
     * start requests are still pending.
     */
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = intent.getAction();
        if (action.equals("com.brivoro.KpopSongRedVelvet.AudioCache.action.START")) {
            // do nothing
        }
        else if (action.equals("com.brivoro.KpopSongRedVelvet.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME extra falls back to currentFilename; if both are empty
            // the key stays empty and saveCache returns without starting anything.
            String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                key = currentFilename;
            }
            // With ONLY_IF_CHANGED true the save is skipped while hasUnsavedChanges is false;
            // without the flag the map is saved even if unchanged.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(key);
            }
        }
        else if (action.equals("com.brivoro.KpopSongRedVelvet.AudioCache.action.LOAD_CACHE")) {
            // Same fallback as for saving; an empty result makes loadCache return at once.
            String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
            if ((key == null || key.length() == 0) && currentFilename != null && currentFilename.length() > 0) {
                key = currentFilename;
            }
            loadCache(key);
        }
        else if (action.equals("com.brivoro.KpopSongRedVelvet.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.brivoro.KpopSongRedVelvet.AudioCache.action.DOWNLOAD")) {
            // The source URI doubles as the cache key. OVERWRITE true skips the already-cached
            // shortcut in queueDownload, and AUTOPLAY with its pending intent is passed through to
            // the downloader.
            final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY", false);
            PendingIntent pi = intent.getParcelableExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY_INTENT");
            queueDownload(key, overwrite, autoplay, pi);
        }
        else if (action.equals("com.brivoro.KpopSongRedVelvet.AudioCache.action.DELETE")) {
            // Deletes the file of this key's entry if the current map has it cached; see
            // removeFromCache for the return rules.
            final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI");
            removeFromCache(key);
        }

        return START_NOT_STICKY;
    }

    /**
     * Each call posts under the same id, so a second download replaces the first one's
     * notification in place while foregroundCount records both.
     */
    private void startForegroundNotification(Notification notification) {
        ++this.foregroundCount;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private void stopForegroundNotification() {
        // The notification is removed only when no other download holds it.
        if (--this.foregroundCount <= 0) {
            // Clamped to zero so surplus releases are not banked: a count left at -1 would let two
            // later downloads reach only 1, and the first of them to end would already drop the
            // notification.
            this.foregroundCount = 0;
            // Once the last download ends, the changes it made are saved before the service leaves
            // the foreground.
            saveIfChanged();
            // Passing true also removes the notification from the status bar.
            stopForeground(true);
        }
    }

    /**
     * Created lazily; adding a key already in the set changes nothing, so the DOWNLOADING reply
     * after queueDownload does not record the key twice.
     */
    private void addPendingDownload(final String filename) {
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }
        this.pendingDownloads.add(filename);
    }

    /**
     * Nulls the set once it is empty, keeping the null-means-none rule that isDownloadPending
     * relies on; removing an absent key does nothing.
     */
    private void removePendingDownload(final String filename) {
        if (this.pendingDownloads != null) {
            this.pendingDownloads.remove(filename);
            if (this.pendingDownloads.isEmpty()) {
                this.pendingDownloads = null;
            }
        }
    }

    /**
     * Static registry from cache file name to map, shared by all instances of the service for the
     * life of the process. Empty names are ignored; a null cache removes the name, which also
     * keeps null out of the ConcurrentHashMap, since it rejects null values.
     */
    public static void registerCache(final String filename, final AudioCacheMap cache) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (AudioCacheService.cacheMaps == null) {
            AudioCacheService.cacheMaps = new ConcurrentHashMap<>();
        }
        if (cache != null) {
            AudioCacheService.cacheMaps.put(filename, cache);
        }
        else {
            AudioCacheService.cacheMaps.remove(filename);
        }
    }

    /**
     * Makes filename's map current. With nothing registered, a new empty map is registered under
     * that name and a load is requested; with a registered map, the current map's entries are
     * merged into it first when merge is true and the two differ. currentFilename changes last,
     * once the new map is in place.
     */
    final void switchCache(final String filename, final boolean merge) {
        AudioCacheMap newCache = getCache(filename);
        if (newCache == null) {
            this.currentCache = new AudioCacheMap(getDefaultCacheSize(), this.cacheListener);
            this.currentCache.statusListener = this.statusCallback;
            AudioCacheService.registerCache(filename, this.currentCache);
            // Does nothing if a load of filename is already running, as when the LOADED handler
            // calls switchCache while loadingFilename still holds that name.
            loadCache(filename);
        }
        else {
            // An adopted map gets this service's callbacks in place of whatever it held, so its
            // deletions and status changes reach this service.
            newCache.deleteCallback = this.cacheListener;
            newCache.statusListener = this.statusCallback;
            if (merge && currentCache != null && newCache != currentCache) {
                newCache.mergeFrom(currentCache);
            }
            this.currentCache = newCache;
        }
        this.currentFilename = filename;
    }

    /**
     * Records a flag named notfound_ plus the key in the private AudioCacheService preferences;
     * apply writes it to disk in the background. An empty key or a missing preferences object or
     * editor ends it silently.
     */
    private static void markNotFound(final Context context, final String key) {
        if (key == null || key.length() <= 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putBoolean("notfound_" + key, true);
        editor.apply();
    }

    /**
     * Launches the saver for a map. The map is registered under key first and only the name
     * travels in the intent. A second save of the same name while one is running is dropped, not
     * queued.
     */
    private void startSaver(final String key, final AudioCacheMap cache) {
        if (key == null || key.length() <= 0 || cache == null || key.equals(this.savingFilename)) {
            return;
        }
        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerCache(key, cache);
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME", key);
        this.savingFilename = key;
        // Taken before the saver starts, so any change stamped after this instant is later than
        // lastSaveTime once SAVED arrives.
        this.saveStartTime = System.currentTimeMillis();
        // On API 26 and later this allows starting the saver while the app is in the background,
        // where plain startService is refused.
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Starts the loader for a cache file unless the name is empty or that load is already running;
     * maps are switched by the LOADED reply, not by this call.
     */
    final void loadCache(final String key) {
        if (key == null || key.length() <= 0 || key.equals(this.loadingFilename)) {
            return;
        }
        // A load of the file being saved waits until the saver reports back.
        if (key.equals(this.savingFilename)) {
            // The saver receiver clears savingFilename before replaying this request, so the
            // replayed call gets past this check.
            pendingLoadFilename = key;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME", key);
        this.loadingFilename = key;
        startService(intent);
        // A deferred load that now starts is forgotten, so the saver receiver does not replay it a
        // second time.
        if (key.equals(pendingLoadFilename)) {
            pendingLoadFilename = "";
        }
    }

    /**
     * Saves the current map under key; a key other than currentFilename also registers the current
     * map under that name.
     */
    final void saveCache(final String key) {
        startSaver(key, this.currentCache);
    }

    /**
     * Both times start at zero, so a new service reports nothing unsaved until a status change,
     * load or merge stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() {
        return this.lastChangeTime > this.lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            // The channel id must match the one created in onCreate. Ongoing keeps the user from
            // dismissing it while downloads run, and onlyAlertOnce keeps progress updates from
            // alerting again.
            this.notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return this.notificationBuilder;
    }

    /**
     * False for a null key and whenever no download is pending.
     */
    final boolean isDownloadPending(final String key) {
        return this.pendingDownloads != null && key != null && this.pendingDownloads.contains(key);
    }

    /**
     * Null for an empty name, for an unknown name and before anything was registered.
     */
    public static AudioCacheMap getCache(final String key) {
        if (key == null || key.length() <= 0 || AudioCacheService.cacheMaps == null) {
            return null;
        }
        return AudioCacheService.cacheMaps.get(key);
    }

    /**
     * Returns true when the key is already pending, already cached with its file present, or a
     * download was started; false when there is no map, the key is empty or there is no
     * connection. An already-pending key returns before the notification is raised, so
     * foregroundCount is not raised twice for it.
     */
    public final boolean queueDownload(final String key, final boolean overwrite, final boolean autoplay, final PendingIntent pi) {
        if (this.isDownloadPending(key)) {
            return true;
        }

        // The foreground notification is raised, and foregroundCount increased, before the checks
        // below; a call that then returns false or finds the file already cached lowers it again.
        startForegroundNotification(getNotificationBuilder()
                .setContentText("").build());

        if (this.currentCache == null || key == null || key.length() <= 0) {
            stopForegroundNotification();
            return false;
        }
        // The shortcut needs both the map's cached flag and the file on disk; a cached entry whose
        // file is gone falls through and is downloaded again. Example: a cached key whose path
        // exists gives READY, ALREADY_IN_CACHE and true without any connectivity check.
        if (!overwrite && this.currentCache.isCached(key)) {
            String filePath = this.currentCache.getPath(key);
            File file = new File(filePath);
            if (file.exists()) {
                this.currentCache.setStatus(key, CacheItem.EntryStatus.READY);
                broadcastAlreadyInCache(key, filePath);
                stopForegroundNotification();
                return true;
            }
        }
        // Checked after the cached shortcut, so entries already on disk still resolve offline.
        if (!ConnectivityChecker.isConnected()) {
            stopForegroundNotification();
            return false;
        }
        // Set before the path changes, so listeners first see QUEUED; through statusCallback this
        // also stamps lastChangeTime.
        this.currentCache.setStatus(key, CacheItem.EntryStatus.QUEUED);
        // create cache directory first
        File dir = new File(this.currentCache.getDirectory());
        // The directory has to exist before the temporary path inside it is used; the result of
        // mkdirs is not checked.
        dir.mkdirs();
        final String tempPath = this.currentCache.createTempPath(key);
        // From here the entry's path points at the temporary file, and the downloader's TO_PATH is
        // read back from the map.
        this.currentCache.setPath(key, tempPath);
        // start download intent
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI", key);
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH", this.currentCache.getPath(key));
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY", autoplay);
        // Tags the request with the current cache file, so replies arriving after a switch can be
        // told apart from those for the file that is current then.
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.TIMESTAMP", System.currentTimeMillis());
        if (pi != null) {
            intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY_INTENT", pi);
        }
        // The downloader always receives false here; the caller's overwrite flag only chose
        // whether the cached-file shortcut above was skipped.
        intent.putExtra("com.brivoro.KpopSongRedVelvet.extra.OVERWRITE", false);
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.brivoro.KpopSongRedVelvet.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);
        // Recorded as pending only after the downloader was started; every earlier return has
        // already released its foreground slot.
        this.addPendingDownload(key);
        return true;
    }

    /**
     * Plain download: no overwrite, no autoplay and no pending intent.
     */
    public final boolean downloadFile(final String key) {
        return this.queueDownload(key, false, false, null);
    }

    /**
     * Returns false when there is no map, the key is empty, there is no connection or the key is
     * not cached. True means the entry had no file and was reset, the path was empty, or an
     * asynchronous delete was started, not that the file is already gone.
     */
    public final boolean removeFromCache(final String key) {
        if (this.currentCache == null || key == null || key.length() <= 0 || !ConnectivityChecker.isConnected()) {
            return false;
        }
        if (!this.currentCache.isCached(key)) {
            return false;
        }
        String path = this.currentCache.getPath(key);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            // A file that is already missing only resets the entry to unpinned and READY; no
            // DELETED broadcast is sent.
            if (!file.exists()) {
                this.currentCache.setPinned(key, false);
                this.currentCache.setStatus(key, CacheItem.EntryStatus.READY);
                return true;
            }
            // The listener reads currentCache when the task reports, so if the map was switched
            // meanwhile the reset lands on the map current at that time.
            FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                @Override
                public void onResult(final boolean successful) {
                    if (successful) {
                        AudioCacheService.this.currentCache.setPinned(key, false);
                        AudioCacheService.this.currentCache.setStatus(key, CacheItem.EntryStatus.READY);
                        AudioCacheService.this.broadcastDeleted(key, path);
                    }
                    else {
                        AudioCacheService.this.broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                    }
                }
            });
            fileDeleteTask.execute(new String[] { path });
        }
        return true;
    }

    /**
     * Created lazily by registerCache and, being static, outlives each service instance; getCache
     * and the merge-on-load step read it, and that step also removes the retired name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * This and the accessors below delegate to the current map; with currentCache null, as after
     * onDestroy, reads fall back to an empty item, false or an empty string and writes do nothing.
     */
    public final CacheItem getCacheItem(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean hasEntry(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.contains(key);
        }
        return false;
    }

    public final boolean isEntryCached(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.isCached(key);
        }
        return false;
    }

    public final void setEntryPinned(final String key, final boolean pinned) {
        if (this.currentCache != null) {
            this.currentCache.setPinned(key, pinned);
        }
    }

    public final String getEntryPath(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getPath(key);
        }
        return "";
    }

    public final String getCurrentCachePath() {
        if (this.currentCache != null) {
            return this.currentCache.getDirectory();
        }
        return "";
    }

    public final String getEntryLocation(final String key) {
        if (this.currentCache != null) {
            return this.currentCache.getLocation(key);
        }
        return "";
    }

    public final void setEntryStatus(final String key, final CacheItem.EntryStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setStatus(key, status);
        }
    }

    public final void setEntryProgress(final String key, final int progress) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress);
        }
    }

    public final void setEntryProgressStatus(final String key, final int progress, final CacheItem.EntryStatus status) {
        if (this.currentCache != null) {
            this.currentCache.setProgress(key, progress, status);
        }
    }

    /**
     * This and the broadcast helpers below carry CATEGORY_DEFAULT and go out through the local
     * broadcast manager; the key-bearing ones put the source URI in FROM_URI and a path in
     * TO_PATH.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.ALREADY_IN_CACHE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.DOWNLOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastLoaded(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.DELETED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Used when no key or message is known; FILE is sent as an empty string.
     */
    final void broadcastError() {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Carries the message together with the key it concerns, unlike broadcastError.
     */
    final void broadcastErrorMessage(final String key, final String message) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.ERROR_MESSAGE", message);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status travels as its enum constant name, so receivers compare it against
     * CacheItem.EntryStatus names.
     */
    private void broadcastStatusChange(final String key, final CacheItem.EntryStatus status) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.STATUS_CHANGE");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.STATUS", status.name());
        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILE", key);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Applies downloader replies to the current map. The action tests are separate ifs, but an
     * intent has a single action, so at most one block runs per reply.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.AUDIO_CACHE_FILENAME");
            // Computed once per reply. A reply for another cache file is still applied to the
            // current map when that map contains its key.
            boolean isCurrentFile = filename != null && filename.equals(AudioCacheService.this.currentFilename);

            if ("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI");
                // DOWNLOADING for an empty key, or for another file's key the current map does not
                // hold, is ignored and not re-broadcast.
                if (key == null || key.length() <= 0 || (!isCurrentFile && !AudioCacheService.this.currentCache.contains(key))) {
                    return;
                }
                final String toPath = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH");
                AudioCacheService.this.currentCache.setStatus(key, CacheItem.EntryStatus.DOWNLOADING);
                // A key queued here is already in the set and stays single; a key this service did
                // not queue is recorded now without raising foregroundCount.
                addPendingDownload(key);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI", key);
                broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH", toPath);
                AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
            }
            if ("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI");
                if (key == null || key.length() <= 0) {
                    return;
                }
                // Only read inside the block below; it stays true when the current map is not
                // involved.
                boolean isPending = true;
                if (isCurrentFile || AudioCacheService.this.currentCache.contains(key)) {
                    final String toPath = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH");
                    AudioCacheService.this.currentCache.setPinned(key, true);
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.EntryStatus.DOWNLOADED);
                    final boolean autoplay = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            // A cancelled pending intent is ignored; the download is still
                            // recorded and broadcast.
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Must be read before removePendingDownload, which would make
                    // isDownloadPending false. A reply for the current file releases a foreground
                    // slot even when the key was not pending.
                    isPending = isCurrentFile || isDownloadPending(key);
                    removePendingDownload(key);
                    broadcastDownloaded(key, toPath);
                    if (isPending) {
                        stopForegroundNotification();
                    }
                }
                // For another cache file the result goes to AudioCacheUpdater with SET_DOWNLOADED.
                // This also runs when the current map held the key, so one reply can update both
                // maps; in that case the key is no longer pending when the updater answers.
                if (!isCurrentFile) {
                    final String toPath = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH");
                    if (filename != null && !filename.isEmpty()
                            && key != null && !key.isEmpty()
                            && toPath != null && !toPath.isEmpty()) {
                        final Intent updateIntent = new Intent("com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, getApplicationContext(), AudioCacheUpdater.class);
                        // Copies every extra of the reply, AUTOPLAY and AUTOPLAY_INTENT included,
                        // then sets the file name, key and path explicitly.
                        updateIntent.putExtras(intent.getExtras());
                        updateIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.AUDIO_CACHE_FILENAME", filename);
                        updateIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.KEY", key);
                        updateIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.PATH", toPath);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Progress only updates the notification; the map's status and progress stay as they
            // are. Missing byte counts default to 0.
            if ("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.currentCache.contains(key))) {
                    final long totalBytes = intent.getLongExtra("com.brivoro.KpopSongRedVelvet.extra.TOTAL_BYTES", 0L);
                    final long progressBytes = intent.getLongExtra("com.brivoro.KpopSongRedVelvet.extra.PROGRESS_BYTES", 0L);

                    final String fullToPath = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.TO_PATH");
                    String toPath = "";
                    if (fullToPath != null) {
                        toPath = fullToPath;
                        // Keeps the last path segment as the notification text. Example:
                        // /a/b/song.tmp has its last slash at 4 and gives song.tmp; a\b.mp3 has no
                        // slash, so j is the backslash at 1 and the text is b.mp3; a name with
                        // neither stays whole.
                        final int i = toPath.lastIndexOf('/');
                        final int j = (i < 0) ? toPath.lastIndexOf('\\') : i;
                        if (j >= 0) {
                            toPath = toPath.substring(j + 1);
                        }
                    }

                    final Notification n = getNotificationBuilder()
                            .setContentText(toPath)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Same id as the foreground notification, so this replaces it in place instead
                    // of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, n);
                }
            }
            if ("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.currentCache.contains(key))) {
                    // Marked CANCELLED only in the current map, under the same rule as the other
                    // replies.
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.EntryStatus.CANCELLED);
                }
                // A download queued for another cache file is still released here.
                if (key != null && key.length() > 0 && (isCurrentFile || isDownloadPending(key))) {
                    removePendingDownload(key);
                    stopForegroundNotification();
                }
            }
            if ("com.brivoro.KpopSongRedVelvet.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FROM_URI");
                if (key != null && key.length() > 0 && (isCurrentFile || AudioCacheService.this.currentCache.contains(key))) {
                    // The entry is marked ERROR before any error broadcast goes out.
                    AudioCacheService.this.currentCache.setStatus(key, CacheItem.EntryStatus.ERROR);

                    final String errorMessage = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Receivers of this broadcast find the downloader's message in the FILE
                        // extra; with no message, broadcastError sends an empty FILE instead.
                        broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILE", errorMessage);
                        AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else {
                        broadcastError();
                    }
                }
                // A download queued for another cache file is still released here.
                if (key != null && key.length() > 0 && (isCurrentFile || isDownloadPending(key))) {
                    removePendingDownload(key);
                    stopForegroundNotification();
                }
            }
        }

    }

    /**
     * Handles saver replies; only one naming savingFilename counts, so a late reply for an earlier
     * save is ignored. Each outcome clears savingFilename and replays a deferred load, but only
     * SAVED moves lastSaveTime, so after CANCELLED or ERROR the changes still count as unsaved and
     * the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brivoro.KpopSongRedVelvet.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
                if (key != null && key.equals(AudioCacheService.this.savingFilename)) {
                    // Taking the time the save started means changes made while it ran, and later
                    // ones, make hasUnsavedChanges true again.
                    AudioCacheService.this.lastSaveTime = AudioCacheService.this.saveStartTime;
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.brivoro.KpopSongRedVelvet.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME", key);
                    AudioCacheService.this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    // Cleared before the replay, so loadCache does not defer the load again.
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        // loadCache clears this itself when it starts the load; clearing it here
                        // also drops it when loadCache returned early, such as for a load already
                        // running.
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.brivoro.KpopSongRedVelvet.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
                if (key != null && key.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastCancelled(key);
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            else if ("com.brivoro.KpopSongRedVelvet.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
                if (key != null && key.equals(AudioCacheService.this.savingFilename)) {
                    AudioCacheService.this.broadcastError();
                    savingFilename = "";
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadCache(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader replies: a plain LOADED for the current file adopts its map, and a LOADED
     * flagged MERGE_AND_DELETE folds another file's map into the current file and retires that
     * file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
                if (key != null && key.length() > 0) {
                    // Replies flagged MERGE_AND_DELETE are handled apart from loadingFilename; no
                    // branch for them reads or clears it.
                    final boolean mergeOnLoaded = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.MERGE_AND_DELETE", false);
                    if (mergeOnLoaded) {
                        boolean changed = false;
                        // Merging the current file into itself is skipped, and nothing happens
                        // when no map is registered under the loaded name.
                        if (!key.equals(AudioCacheService.this.currentFilename)) {
                            AudioCacheMap newCache = AudioCacheService.getCache(key);
                            if (newCache != null) {
                                newCache.deleteCallback = cacheListener;
                                newCache.statusListener = statusCallback;
                                if (newCache != AudioCacheService.this.currentCache && AudioCacheService.this.currentCache != null) {
                                    // The loaded map takes in the current map's entries, then
                                    // becomes current and is registered under currentFilename, so
                                    // the merged result lives under the current file's name.
                                    newCache.mergeFrom(AudioCacheService.this.currentCache);
                                }
                                AudioCacheService.this.currentCache = newCache;
                                AudioCacheService.registerCache(AudioCacheService.this.currentFilename, AudioCacheService.this.currentCache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory; the old file there is deleted in the background
                                // and the result is ignored.
                                File oldfile = getFileStreamPath(key);
                                final String oldCachePath = oldfile.getAbsolutePath();
                                if (oldfile.exists()) {
                                    FileDeleteTask taskToDeleteOldFile = new FileDeleteTask((successful) -> {
                                    });
                                    taskToDeleteOldFile.execute(new String[] { oldCachePath });
                                }
                                // The retired name is flagged in preferences and dropped from the
                                // registry, so getCache no longer finds it.
                                AudioCacheService.markNotFound(AudioCacheService.this, key);
                                if (AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(key);
                                }
                                changed = true;
                            }
                        }
                        if (changed) {
                            // Stamping the change makes hasUnsavedChanges true, so the next
                            // saveIfChanged writes the merged map.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(key);
                        }
                    }
                    else if (key.equals(AudioCacheService.this.currentFilename)) {
                        // Adopts the registered map for the current file, merging in entries from
                        // the map used while it loaded. If nothing is registered, switchCache's
                        // own loadCache call is skipped when loadingFilename still holds key,
                        // since it is cleared only below.
                        switchCache(key, true);
                        if (key.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }
                        // A fresh load counts as a change, so the next saveIfChanged saves the
                        // merged map.
                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(key);
                        AudioCacheService.this.loadingFilename = "";
                    }
                    else if (key.equals(AudioCacheService.this.loadingFilename)) {
                        // The current file was switched while this load ran; the load is over.
                        AudioCacheService.this.loadingFilename = "";
                    }
                }
            }
            else if ("com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load in flight can be cancelled; replies naming other files are
                // ignored.
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
                if (key == null || !key.equals(AudioCacheService.this.loadingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastCancelled(key);
                AudioCacheService.this.loadingFilename = "";
            }
            else if ("com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // With MERGE_AND_DELETE, a missing file is only flagged in preferences, with no
                // error broadcast and no change to loadingFilename.
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
                final boolean mergeOnLoaded = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.MERGE_AND_DELETE", false);
                if (mergeOnLoaded) {
                    AudioCacheService.markNotFound(AudioCacheService.this, key);
                    return;
                }
                if (key == null || !key.equals(AudioCacheService.this.loadingFilename)) {
                    return;
                }
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loadingFilename = "";
            }
            else if ("com.brivoro.KpopSongRedVelvet.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.FILENAME");
                final boolean mergeOnLoaded = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without a broadcast or a preference flag.
                if (mergeOnLoaded) {
                    return;
                }
                if (key == null || !key.equals(AudioCacheService.this.loadingFilename)) {
                    return;
                }
                // Otherwise handled like FILE_NOT_FOUND: an error broadcast, and the load counts
                // as over.
                AudioCacheService.this.broadcastError();
                AudioCacheService.this.loadingFilename = "";
            }
        }
    }

    /**
     * Handles AudioCacheUpdater replies for downloads that finished under another cache file. A
     * foreground slot is released only while the key is still pending, so a download the
     * downloader reply already released is not counted down twice.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.PATH");
                    final boolean autoplay = intent.getBooleanExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pi = intent.getParcelableExtra("com.brivoro.KpopSongRedVelvet.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException e) {
                                // do nothing
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; only a still-pending key also gives up
                    // its pending entry and its foreground slot.
                    if (isDownloadPending(key)) {
                        removePendingDownload(key);
                        broadcastDownloaded(key, path);
                        stopForegroundNotification();
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.KEY");
                // CANCELLED and ERROR only release a pending download; no broadcast or status
                // change follows.
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    removePendingDownload(key);
                    stopForegroundNotification();
                }
            }
            else if ("com.brivoro.KpopSongRedVelvet.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.brivoro.KpopSongRedVelvet.extra.KEY");
                if (key != null && key.length() > 0 && isDownloadPending(key)) {
                    removePendingDownload(key);
                    stopForegroundNotification();
                }
            }
        }
    }
}
