/*
 * Runs playlist work on an IntentService worker thread: loading a playlist from a file, expanding
 * the current playlist with tracks from string-array resources, and saving it. Each result goes
 * out as a local broadcast whose action starts with the shared prefix. Every step records a
 * PlaylistStatus in a volatile field and in private shared preferences, so other components can
 * query progress through readStatus and the is* helpers even when no service instance is alive.
 * The static currentPlaylist connects the actions: a successful load or expansion replaces it,
 * expansion reads it as its source, and save writes it. Cancel requests are handled in
 * onStartCommand on the main thread, so they reach a load or expansion that is already running.
 */
package com.brivoro.KpopSongRedVelvet;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.brivoro.KpopSongRedVelvet.Playlist.PlaylistExpander;
import com.brivoro.KpopSongRedVelvet.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <br>Фоновая служба для загрузки, расширения и сохранения
 * списков воспроизведения.
 */
public class Audioplayer_1606112943_92f61519d3_PlaylistManager extends IntentService
{
    /**
     * Mirrors the last value passed to setStatus. It is volatile because onDestroy reads it on the
     * main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * A new loader is created by each load and each save. It is kept in a field so onStartCommand
     * and onDestroy can set its state to CANCELLED from the main thread while it runs.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set by a cancel request, then checked after a load and before an expansion is built.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives this service instance. Callers read it through getCurrentPlaylist,
     * and expansion uses it as its source.
     */
    private static Playlist currentPlaylist;
    /**
     * Obtained in onCreate; every broadcast goes through it, so results stay within the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Actions and broadcasts share ACTIONBASE, which getActionPrefix exposes so receivers can
     * filter by it; extras use the shorter EXTRABASE. SHARED_PREFS names the preference file that
     * holds the single STATUS key.
     */
    private static final String
        ACTIONBASE  = "com.brivoro.KpopSongRedVelvet" + ".Audioplayer_1606112943_92f61519d3" + ".PlaylistManager.",
        EXTRABASE  = "com.brivoro.KpopSongRedVelvet" + ".PlaylistManager.",
        ACTION_LOAD = ACTIONBASE + "action.LOAD",
        ACTION_EXPAND = ACTIONBASE + "action.EXPAND",
        ACTION_SAVE = ACTIONBASE + "action.SAVE",
        ACTION_CANCEL = ACTIONBASE + "action.CANCEL",
        BROADCAST_PLAYLIST_LOADED = ACTIONBASE + "broadcast.PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = ACTIONBASE + "broadcast.PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = ACTIONBASE + "broadcast.PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = ACTIONBASE + "broadcast.PLAYLIST_SAVED",
        BROADCAST_ERROR = ACTIONBASE + "broadcast.ERROR",
        EXTRA_FILENAME = EXTRABASE + "extra.FILENAME",
        EXTRA_PLAYLIST_ID = EXTRABASE + "extra.PLAYLIST_ID",
        EXTRA_MAX_AGE_MILLISECS = EXTRABASE + "extra.MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = EXTRABASE + "extra.FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRABASE + "extra.TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRABASE + "extra.DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRABASE + "extra.TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRABASE + "extra.SAVE_AFTER_EXPANDING",
        EXTRA_STATUS = EXTRABASE + "extra.STATUS",
        
        SHARED_PREFS = "com.brivoro.KpopSongRedVelvet.Audioplayer_1606112943_92f61519d3.PlaylistManager",
        SHARED_PREF_STATUS = "STATUS";
    
    /**
     * Возвращает prefix, используемый для идентификации actions и broadcasts
     * API для управления списками воспроизведения.
     */
    public static String getActionPrefix()
    {
        return ACTIONBASE;
    }
    
    /**
     * Возвращает список воспроизведения, загруженный или расширенный последним.
     * Обратите внимание, что если этот метод вызывается в потоке пользовательского интерфейса, а 
     * {@link Audioplayer_1606112943_92f61519d3_PlaylistManager} работает в фоновом режиме, список воспроизведения 
     * может не отражать состояние фоновой загрузки / расширения.
     */
    public static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * Устанавливает текущий список воспроизведения. Файл списка воспроизведения
     * при этом не загружается.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    /**
     * Загружает список воспроизведения из файла.
     * @param filename имя файла списка воспроизведения для загрузки.
     * @param maxAgeMillisecs <p>Максимальный возраст моментального снимка списка воспроизведения.
     * Используется в качестве граничных условий для моментальных снимков, слишком старых, чтобы считаться 
     * достоверными.
     * <br>Если <code>&lt;=0</code> - возраст не используется для фильтрации результатов. Всегда загружается существующий файл
     * <br><code>&gt;0</code> возрасты, превышающие это число, а также снимки из будущего считаются устаревшими</p>
     * <p>Возраст моментального снимка - это разница между текущим временем в мс и временем создания
     * моментального снимка.</p>
     * @return список воспроизведения, если загружено. Если не загружается (например, не существует файла), 
     *     возвращает <code>null</code>.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Stays null on every path except a fresh load that was neither cancelled nor failed; the
        // caller relies on this to tell success from failure.
        Playlist playlist = null;
        // Stored before loading starts, so a cancel arriving mid-load can mark this loader.
        playlistLoader = new PlaylistLoader();
        try
        {
            // Taken before the load, so the time spent reading the file does not count toward the
            // snapshot's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // A cancelled or FAILED load changes no status here, so it stays LOADING from the
            // caller, and null is returned.
            if (!playlistLoader.isCancelled()
                && playlistLoader.state != PlaylistLoader.LoadState.FAILED)
            {
                // Example: maxAgeMillisecs is one day (86400000) and the snapshot is two days old.
                // Then age is 172800000, which exceeds the limit, so the result is STALE with no
                // playlist. When maxAgeMillisecs is 0 the check is skipped entirely.
                long age = now - playlistLoader.timestampMillis;

                // снимок слишком старый (или из будущего) - не используем
                if (maxAgeMillisecs > 0
                    && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }

                else
                {
                    // AudioService is told about the playlist here; currentPlaylist itself is only
                    // replaced later by onHandleIntent.
                    playlist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        }
        catch (FileNotFoundException ex1)
        {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND instead of ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Возвращает статус управления плейлистом.
     * @param host Wrapper, где сохраняется статус
     */
    static PlaylistStatus readStatus(ContextWrapper host)
    {
        // Returns UNKNOWN when the preferences are null or the key is absent. The stored value is
        // always written by setStatus as an enum name, which is what valueOf expects.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = host.getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null
            && prefs.contains(SHARED_PREF_STATUS)
            )
        {
            status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper host)
    {
        // Reads the persisted status, so it answers correctly from any component even when the
        // service is not running.
        return readStatus(host) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper host)
    {
        PlaylistStatus status = readStatus(host);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING
            || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper host)
    {
        PlaylistStatus status = readStatus(host);
        // EXPANDING counts as saving too, because an expansion can end with a save.
        return status == PlaylistStatus.SAVING
            || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        // An explicit intent aimed at this service. Max age 0L turns off the staleness check;
        // without this extra, onHandleIntent would fall back to one day.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1606112943_92f61519d3_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Audioplayer_1606112943_92f61519d3_PlaylistManager()
    {
        super("Audioplayer_1606112943_92f61519d3_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Set before the first onHandleIntent, which always broadcasts through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // While SAVING, the loader field holds the saver, so its state is left alone. This keeps
        // an in-progress write from being marked cancelled.
        if (status != PlaylistStatus.SAVING
            && (playlistLoader != null))
        {
            if (playlistLoader.state == PlaylistLoader.LoadState.PENDING
                || playlistLoader.state == PlaylistLoader.LoadState.RUNNING)
            {
                playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is stopped through its own cancel method, and only while PENDING or
        // RUNNING.
        if ((playlistExpander != null)
            && (playlistExpander.state == PlaylistExpander.ExpandState.PENDING
                || playlistExpander.state == PlaylistExpander.ExpandState.RUNNING)
            )
        {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A null intent is ignored and nothing is broadcast.
        if (intent != null)
        {
            final String
                action = intent.getAction(),
                filename;
            long maxAgeMillisecs;
            if (ACTION_LOAD.equals(action))
            {
                // LOADING is set before the filename is checked, so even a missing name passes
                // through LOADING before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is absent.
                maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null
                    && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals turns the outcome into CANCELLED_LOADING,
                    // and a playlist that did load is discarded. The expander check looks at
                    // whatever expander an earlier intent left in the field.
                    if (cancelled
                        || (playlistLoader != null
                            && playlistLoader.isCancelled())
                        || (playlistExpander != null
                            && playlistExpander.isCancelled())
                        )
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null)
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced only on success; the NOT_LOADED path keeps
                        // the previous one.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    else
                    {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, or still
                        // LOADING when the loader ended in the FAILED state.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the filename is null or empty.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion needs a playlist that was loaded or expanded earlier. Without one it
                // ends in ERROR_EXPANDING, and the error broadcast carries neither a filename nor
                // an id.
                Playlist source = currentPlaylist;
                if (source != null)
                {
                    final String pid = source.id;
                    Playlist playlist = null;
                    // Each resource id is 0 when its extra is absent.
                    final int
                        files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
                        titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
                        descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
                        track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean save_after_expanding = false;
                    // A null filename also passes this test, because "".equals(null) is false.
                    // savePlaylist then rejects that null name and reports ERROR_SAVING.
                    if (!"".equals(filename))
                    {
                        save_after_expanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        // If resources are unavailable, playlist stays null and the result is
                        // ERROR_EXPANDING.
                        if (res != null)
                        {
                            // Stored in the field before building, so a cancel from the main
                            // thread can reach the expander during build.
                            playlistExpander = new PlaylistExpander(source.id, source.title);
                            final String[]
                                files = res.getStringArray(files_res_id),
                                titles = res.getStringArray(titles_res_id),
                                descriptions = res.getStringArray(descriptions_res_id),
                                track_types = res.getStringArray(track_types_res_id);
                            // Metadata is copied from the source playlist; the tracks come only
                            // from the four resource arrays.
                            playlistExpander.description = source.description;
                            playlistExpander.artist = source.artist;
                            playlistExpander.album = source.album;
                            playlistExpander.artwork = source.artwork;
                            playlist = playlistExpander.withTracks(files, titles, descriptions, track_types).build();
                        }
                    }
                    // A cancel during the build takes precedence even when build returned a
                    // playlist.
                    if (playlistExpander != null
                        && playlistExpander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                        return;
                    }
                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified first; then currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);

                        // The save runs on the same worker thread after the EXPANDED broadcast.
                        // Receivers therefore see EXPANDED before the save's SAVED or ERROR
                        // broadcast.
                        if (save_after_expanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                }

                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }

            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again. With no current playlist or an empty filename,
                // it goes straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }

            else if (ACTION_CANCEL.equals(action))
            {
                // отмена обрабатывается в onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, while onHandleIntent processes the
     * queue one intent at a time. This is why cancel is acted on here, so it takes effect during a
     * load or expansion that is already running. The cancel intent is still passed to super and
     * later reaches the empty branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
            {
                cancelled = true;
                if (playlistLoader != null)
                {
                    playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null)
                {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy repeating the cancellation
                // checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * A null playlist, or a null or empty filename, falls through to ERROR_SAVING and an error
     * broadcast. Success returns early, so the error path never follows SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null
            || filename == null
            || "".equals(filename))
        {
            // нечего сохранять
        }

        else
        {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist being written and replaces the field, so onDestroy
            // finds it while status is SAVING.
            playlistLoader = new PlaylistLoader(playlist);
            try
            {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);
                return;
            }

            catch (IOException ex)
            {
                ex.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field and the preference are updated together, so the is* helpers see every transition.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        putStatusPref(SHARED_PREF_STATUS, status);
    }

    /**
     * The status name is always included; filename and playlist id are added only when non-null,
     * so receivers must treat both as optional.
     */
    private void broadcastError(String filename, String pid)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        broadcastManager.sendBroadcast(broadcast);
        
    }

    private void broadcastSaved(String filename)
    {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void putStatusPref(String key, PlaylistStatus status)
    {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS, MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(key, status.name());
                // commit writes synchronously on the calling thread, so a readStatus in another
                // component sees the new status once setStatus returns.
                editor.commit();
            }
        }
    }

}
