/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each result through local broadcasts. The working playlist sits in the
 * static currentPlaylist: a load replaces it, an expand reads it and swaps in a larger copy, and a
 * save writes it out. Every state change goes through setStatus, which also stores the state in
 * private SharedPreferences so other components can call getStatus without binding. A cancel
 * intent is caught in onStartCommand on the main thread, where it sets volatile fields that the
 * running job checks.
 */
package id.pritafen.lagusedihlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496787_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = "id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_PREFIX = "id.pritafen.lagusedihlengkap.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String PREFS_NAME = "id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager";
    private static final String PREF_NAME_STATUS = "STATUS";
    /**
     * Shared by every instance and by the static accessors, so the next load, expand or save
     * intent sees what the last one left here.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written by the worker thread and read by onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistFile fileLoader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    /**
     * Once a cancel intent sets this, nothing in this class clears it, so it stays true for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager = null;
    /**
     * Holds the last value given to setStatus; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio496787_PlaylistManager() {
        super("Audio496787_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Lets other code replace the playlist that later expand and save intents work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Results go out through LocalBroadcastManager, so they stay inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still busy is marked cancelled on destroy, except while status is
        // SAVING, so a save in progress is not marked.
        if (this.status != PlaylistStatus.SAVING && this.fileLoader != null && (this.fileLoader.isLoading() || this.fileLoader.isSaving())) {
            this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPreparing() || this.expander.isExpanding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so it can reach a job already
        // running in onHandleIntent. The cancel intent itself is then queued and does nothing
        // there.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.fileLoader != null) {
                this.fileLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            Intent broadcast;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day. createLoadIntent always sends 0, which
                // turns the age check off.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlistFromFile = loadPlaylistFile(filename, maxAgeMillis);
                    // The result is dropped if a cancel arrived during the load, whether through
                    // the flag or through the loader or expander being marked cancelled.
                    if (!this.cancelled && ((this.fileLoader == null || !this.fileLoader.isCancelled()) && (this.expander == null || !this.expander.isCancelled()))) {
                        if (playlistFromFile != null) {
                            if (playlistFromFile != null) {
                                broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlistFromFile;
                                broadcast.putExtra(EXTRA_FILENAME, filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistFromFile.playlistId);
                                this.broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // NOT_LOADED carries the status that loadPlaylistFile set, such as
                            // NOT_FOUND or STALE, so receivers can tell why the load failed.
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra(EXTRA_STATUS, this.status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // A cancel is reported as an error broadcast whose status is
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expanding works on the playlist held in currentPlaylist. With none, it ends in
                // ERROR_EXPANDING and the broadcast carries no filename or id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand != null) {
                    // Kept so that error broadcasts after expanding still name the playlist the
                    // job started from.
                    String oldPlaylistId = playlistToExpand.playlistId;
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test and is then rejected by savePlaylist with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.playlistId);
                    } else if (playlistToExpand != null) {
                        Resources res = getResources();
                        if (res != null) {
                            this.expander = new Playlist.PlaylistExpander(playlistToExpand.playlistId, playlistToExpand.playlistName);
                            if (this.expander != null) {
                                // Each of the four resource ids is resolved here, so the caller
                                // supplies all of them; 0 is the default when an extra is missing.
                                String[] urls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] types = res.getStringArray(typesResId);
                                // The expander starts from the current playlist's id, name,
                                // options, metadata, attributes and extras before the tracks are
                                // added.
                                this.expander.options = playlistToExpand.options;
                                this.expander.metadata = playlistToExpand.metadata;
                                this.expander.attributes = playlistToExpand.attributes;
                                this.expander.extras = playlistToExpand.extras;
                                expandedPlaylist = this.expander.addTracks(urls, titles, descriptions, types).build();
                            }
                        }
                    }
                    // This check comes after build because a cancel can land while tracks are
                    // being added. The built playlist is then discarded and currentPlaylist is
                    // left unchanged.
                    if (this.expander != null && this.expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist changes and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                            this.broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs on this same worker thread right after the EXPANDED
                        // broadcast, so its SAVED or error broadcast always comes after it.
                        if (save) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds at this point in the queue. If that is
                // null, the result is ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns null on cancel, loader error, stale file, missing file or IOException. It sets
     * status for every case except cancel.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
        this.fileLoader = new Playlist.PlaylistFile();
        Playlist playlist = null;
        if (this.fileLoader != null) {
            try {
                // The time is taken before the load, so a long read does not add to the file's
                // age.
                long now = System.currentTimeMillis();
                this.fileLoader.load(this, filename);
                if (this.fileLoader.isCancelled() || this.fileLoader.hasError()) {
                    playlist = null;
                    if (this.fileLoader.hasError()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - this.fileLoader.savedTimeMillis;
                    // With a one-day limit of 86,400,000 ms, a file saved 90,000,000 ms ago fails
                    // and is STALE. A limit of zero or less accepts any age. Otherwise a negative
                    // age, where the saved time is after now, also counts as stale.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = this.fileLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist here, even if the caller later drops
                        // it as cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file gets its own status, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, gives ERROR_SAVING without touching
        // storage.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replacing fileLoader lets a cancel intent reach this save. onDestroy leaves it alone
        // because status is SAVING.
        this.fileLoader = new Playlist.PlaylistFile(playlist);
        if (this.fileLoader != null) {
            try {
                this.fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        // Every status change is written to storage as well as kept in the field.
        saveStatus(PREF_NAME_STATUS, newStatus);
    }

    private void saveStatus(String name, PlaylistStatus newStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, newStatus.name());
                // commit writes synchronously, so a component that calls getStatus after receiving
                // the following broadcast sees the new value.
                editor.commit();
            }
        }
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // When no value has been stored yet, the status is UNKNOWN.
        if (preferences == null || !preferences.contains(PREF_NAME_STATUS)) {
            return status;
        }
        // The stored string always comes from an enum name() in saveStatus, so valueOf maps it
        // back.
        return PlaylistStatus.valueOf(preferences.getString(PREF_NAME_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        // The intent names this service class explicitly, so it is delivered only here.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio496787_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Reads this.status, so callers must set the status first. The filename and id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(broadcast);
    }
}
