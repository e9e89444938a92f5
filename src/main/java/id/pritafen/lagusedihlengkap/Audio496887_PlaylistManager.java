/*
 * Loads, expands and saves a playlist on the IntentService worker thread, records each state
 * change in SharedPreferences and reports results through local broadcasts. onHandleIntent
 * dispatches on the intent action: LOAD goes through loadPlaylist, SAVE through savePlaylist, and
 * EXPAND builds a Playlist.PlaylistExpander seeded from the static current playlist. Every state
 * change passes through setStatus, which persists it so other components can query it later with
 * readStatus and the isXxx helpers. CANCEL is acted on in onStartCommand on the main thread,
 * because queued intents run one at a time; it sets flags that the worker checks after a load or
 * expansion returns.
 */
package id.pritafen.lagusedihlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496887_PlaylistManager extends IntentService {
    /**
     * Name of the preferences file that holds the single STATUS entry; readStatus opens the same
     * file, so the two must stay in step.
     */
    private static final String PREFS_NAME = "id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    private static final String BROADCAST_PREFIX = "id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String ACTION_PREFIX = "id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";  // p1 = files, p2 = titles
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";  // p1 = filename, p2 = max_age_in_millisecs
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";  // p1 = filename
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX = "id.pritafen.lagusedihlengkap.PlaylistManager.";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILE_KEY = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ITEM_RESOURCES_FILES = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_PLAYLIST_ITEM_RESOURCES_TITLES = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_PLAYLIST_ITEM_RESOURCES_DESCRIPTIONS = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PLAYLIST_ITEM_RESOURCES_TRACK_TYPES = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    /**
     * Read only by EXPAND, and it only takes effect when the intent's filename is not the empty
     * string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    // one day
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    /**
     * Static, so it is shared by every instance and by callers of the package-private accessors;
     * it is replaced only after a successful load or expansion.
     */
    private static Playlist currentPlaylist;
    /**
     * loader, expander and cancelled are volatile because onStartCommand and onDestroy run on the
     * main thread while onHandleIntent assigns them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the value last persisted by setStatus; broadcastError and the not-loaded broadcast
     * send its name so receivers can tell the cause apart.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio496887_PlaylistManager() {
        super("Audio496887_PlaylistManager");
    }

    /**
     * Package private.
     */
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast is sent; onCreate runs before any intent reaches
        // onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist that is being saved must not be aborted.
        if (status != PlaylistStatus.SAVING) {
            // Cancelling a loader means writing its state field directly; a load or save already
            // in progress only sees it if it checks that state.
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isPreparing() || expander.isExpanding()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null? intent.getAction() : null;
        if (intent != null &&
            ACTION_CANCEL.equals(action)) {
                // Nothing in the shown code resets this flag, so every later LOAD or EXPAND
                // handled by this instance is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
            stopSelf();
        }
        // The superclass queues every intent, CANCEL included, for onHandleIntent, which ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILE_KEY);
                long maxAgeMillisecs = intent.getLongExtra(
                    EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename fails before any loader is created, so the broadcast
                // carries ERROR_LOADING and no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                playlist = loadPlaylist(filename, maxAgeMillisecs);
                // load runs synchronously, so cancellation is checked only once it returns; a
                // cancelled result wins even when a playlist was built, and the current playlist
                // is then left unchanged.
                if (cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(playlist);
                        broadcast.putExtra(EXTRA_FILE_KEY, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                            playlist.playlistId);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Here status is one of STALE, NOT_FOUND or ERROR_LOADING as set by
                    // loadPlaylist, and receivers read it from EXTRA_STATUS.
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILE_KEY, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion adds resource-array tracks to the playlist already held in
                // currentPlaylist; without one it fails with ERROR_EXPANDING and no playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.playlistId;
                    int filesResId = intent.getIntExtra(
                        EXTRA_PLAYLIST_ITEM_RESOURCES_FILES, 0);
                    int titlesResId = intent.getIntExtra(
                        EXTRA_PLAYLIST_ITEM_RESOURCES_TITLES, 0);
                    int descriptionsResId = intent.getIntExtra(
                        EXTRA_PLAYLIST_ITEM_RESOURCES_DESCRIPTIONS, 0);
                    int trackTypesResId = intent.getIntExtra(
                        EXTRA_PLAYLIST_ITEM_RESOURCES_TRACK_TYPES, 0);
                    String filename = intent.getStringExtra(EXTRA_FILE_KEY);
                    // A missing filename makes the first test true, because "".equals(null) is
                    // false, so saving is still attempted; savePlaylist then rejects the null name
                    // with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                            false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.playlistId);
                        playlist = null;
                    } else if (currentPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field rather than a local, so onStartCommand and
                            // onDestroy can cancel it while it works.
                            expander = new Playlist.PlaylistExpander(
                                currentPlaylist.playlistId,
                                currentPlaylist.playlistName);
                            if (expander != null) {
                                String[] files = resources.getStringArray(
                                    filesResId);
                                String[] titles = resources.getStringArray(
                                    titlesResId);
                                String[] descriptions = resources.getStringArray
                                    (descriptionsResId);
                                String[] trackTypes = resources.getStringArray(
                                    trackTypesResId);
                                // The expander starts from the current playlist's own arrays, and
                                // addTracks then adds the four resource arrays before build
                                // produces the new playlist.
                                expander.files = currentPlaylist.files;
                                expander.descriptions = currentPlaylist.descriptions;
                                expander.titles = currentPlaylist.titles;
                                expander.trackTypes = currentPlaylist.trackTypes;
                                playlist = expander.addTracks(files, titles,
                                    descriptions, trackTypes)
                                    .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                    // As with loading, a cancelled expander wins over a playlist that was already
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, which also replaces the
                        // static current playlist just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the expanded broadcast, so listeners get EXPANDED
                        // first and then SAVED or ERROR, while the stored status moves from
                        // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; if there is none, savePlaylist overwrites
                // this SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(),
                    intent.getStringExtra(EXTRA_FILE_KEY));
            } else if (ACTION_CANCEL.equals(action)) {
                // already handled in onStartCommand()
            }
        }
    }

    /**
     * Returns a playlist only when the file loads without error or cancellation and is fresh
     * enough; otherwise it returns null and leaves the reason in status.
     */
    private Playlist loadPlaylist(String filename, long maxStalenessMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so staleness is measured from when the
                // request started.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasError()) {
                    long stalenessMillisecs =
                        now - loader.savedTimeMillis;
                    // A limit of 0 or less accepts any age; otherwise the age must be between 0
                    // and the limit, so a saved time in the future counts as stale. Example: limit
                    // 86400000, saved two hours earlier, age 7200000, so FRESH; saved 25 hours
                    // earlier, age 90000000, so STALE.
                    if (maxStalenessMillisecs <= 0L ||
                        (stalenessMillisecs >= 0L &&
                        stalenessMillisecs <= maxStalenessMillisecs)) {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasError()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING; otherwise writes
     * through a new PlaylistFile and broadcasts SAVED or ERROR.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null ||
            "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets a CANCEL request reach this save, while onDestroy
            // skips cancelling it as long as status is SAVING.
            this.loader = new Playlist.PlaylistFile(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every transition writes both the field and the preferences, so in-process code and later
     * readStatus calls see the same value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(PREF_STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPrefs = getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the stored value is on disk
                // before the next step of the request runs.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored name that matches no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper activityOrService) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = activityOrService.getSharedPreferences(
            PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            if (sharedPrefs.contains(PREF_STATUS)) {
                String statusName = sharedPrefs.getString(PREF_STATUS,
                    PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    /**
     * These helpers read the persisted value, which nothing in the shown code clears when the
     * service stops, so they report the last state set even after the service has ended.
     */
    static boolean isExpanding(ContextWrapper activityOrService) {
        return readStatus(activityOrService) ==
               PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper activityOrService) {
        PlaylistStatus status = readStatus(activityOrService);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper activityOrService) {
        PlaylistStatus status = readStatus(activityOrService);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Sets the max age to 0, which turns off the staleness check in loadPlaylist, so any saved
     * file that loads without error counts as FRESH.
     */
    static Intent createLoadIntent(Context appContext, String filename) {
        Intent request = new Intent(
            ACTION_LOAD, null, appContext,
            Audio496887_PlaylistManager.class);
        request.putExtra(EXTRA_FILE_KEY, filename);
        request.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return request;
    }

    /**
     * Receivers match on the SAVED action and take the filename from EXTRA_FILE_KEY.
     */
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILE_KEY, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Null arguments are left out of the intent, so receivers must check whether the filename and
     * playlist id extras are present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILE_KEY, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Exposes the action prefix so other components can build or match this service's action
     * strings.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
