/*
 * Foreground playback service holding one Playlist and one MediaPlayer. PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS arrive through onStartCommand; a PLAY for a list the service does not hold is
 * parked in the pending fields and fires when onPlaylistLoaded delivers that list. play and
 * startTrack reset the player, set Preparing and call prepareAsync, and onPrepared, onCompletion
 * and onError carry the track on from there. Every state change goes through setState, which
 * mirrors it onto the playlist, broadcasts it and updates the foreground notification. Player
 * calls run on the main thread, and the static instance lets static callers reach the running
 * service.
 */
package id.pritafen.lagusedihlengkap;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Activities bind to it to read its state
 * and hand it their playlist, and send it the transport commands with startService. Every
 * change is reported as a local broadcast, which the activities only act on while the service
 * holds their playlist.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing covers the time from prepareAsync until onPrepared starts the track; Paused may
     * also be set while still preparing.
     */
    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "id.pritafen.lagusedihlengkap.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "id.pritafen.lagusedihlengkap.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "id.pritafen.lagusedihlengkap.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_player";
    // R.id values start at 0x7f000000, so this cannot clash with the cache service's notification.
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, so the playlist managers' static calls can reach it. Set in onCreate
     * and cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * The position (ms) the next prepared track starts at. Applied once, then reset to 0.
     */
    public int startPosition = 0;

    // The fields below are volatile because the activities' cache status tasks read them through
    // the getters on a worker thread.
    private volatile PlayerState state = PlayerState.Stopped;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    // The list currentItem was started from: the same uri in another list is another track.
    private String currentPlaylistId;
    private volatile boolean streaming;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

    /**
     * A PLAY for a playlist the service did not hold. It is played when onPlaylistLoaded brings
     * that playlist, unless setAutoPlay(false) cancels it first.
     */
    private String pendingPlaylistId;
    /**
     * -1 means the held list's current track, or its first one.
     */
    private int pendingTrackIndex = -1;
    /**
     * Only meaningful together with pendingPlaylistId; onPlaylistLoaded needs both set to play.
     */
    private boolean autoPlay;

    private MediaPlayer player;
    // true from onPrepared until the player is reset; position, duration and seeks need it.
    private boolean prepared;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    @Override
    public void onCreate() {
        super.onCreate();
        // Main looper, so work posted from the managers' worker threads runs where the player is
        // used.
        this.handler = new Handler(Looper.getMainLooper());
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        // Published last, once the handler and broadcast manager exist, because onPlaylistLoaded
        // uses both through it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Only clears its own reference, in case a newer instance already replaced it.
        if (instance == this) {
            instance = null;
        }
        // Drops pending onPlaylistLoaded runs, which would otherwise touch a released player.
        this.handler.removeCallbacksAndMessages(null);
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        this.prepared = false;
        stopForeground(true);
        super.onDestroy();
    }

    /**
     * Every bind gets the service itself, whatever the intent: the activities bind with START, or
     * with their PLAY intent when they are not bound yet.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart without an intent gives null, which matches no action.
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            Playlist held = this.playlist;
            // A PLAY without a playlist id always goes to the held list; with an id it goes to
            // that list only when it is the one held.
            if (playlistId != null && (held == null || !playlistId.equals(held.playlistId))) {
                // The track belongs to a list this service does not hold (the download's play
                // intent may fire after the activity is gone). The playlist manager is asked to
                // load it, and onPlaylistLoaded plays the track.
                this.pendingPlaylistId = playlistId;
                this.pendingTrackIndex = index;
                // Set so onPlaylistLoaded acts; setAutoPlay(false) before the load arrives cancels
                // it.
                this.autoPlay = true;
                // Without a load intent the request stays pending until some manager loads that
                // list anyway.
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        // Nothing loads, so the pending play never happens.
                    }
                }
            } else {
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            Playlist list = this.playlist;
            // next() moves the playlist's own position; only when it reports a move is the new
            // current item started.
            if (list != null && list.next(Playlist.AdvanceTrigger.MANUAL)) {
                startTrack(list.getCurrentItem());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            Playlist list = this.playlist;
            // previous() returns false at a position it cannot step back from, and nothing changes
            // then.
            if (list != null && list.previous()) {
                startTrack(list.getCurrentItem());
            }
        }
        // START, or a restart without an intent, does nothing.
        return START_NOT_STICKY;
    }

    /**
     * Called by the playlist managers on their worker thread after a fresh load. The play that was
     * waiting for this list runs on the main thread, like every other player call.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // Read once, so a concurrent onDestroy clearing instance cannot make the posted code see
        // null.
        final AudioService service = instance;
        if (loaded == null || service == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                String id = service.pendingPlaylistId;
                // Matched again on the main thread, since the pending request may have been
                // replaced or cancelled after the post.
                if (service.autoPlay && id != null && id.equals(loaded.playlistId)) {
                    int index = service.pendingTrackIndex;
                    service.pendingPlaylistId = null;
                    service.autoPlay = false;
                    // The list is taken before play(), because play() reads the held playlist to
                    // find the track.
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    /**
     * Called by the playlist managers on their worker thread with the expanded list. A play that
     * was waiting for this list is played from it, as after a load.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        onPlaylistLoaded(playlist);
    }

    /**
     * Only the list is taken; playback goes on with the track already playing, and nothing starts.
     */
    public void setPlaylist(Playlist playlist) {
        // Passing another list does not stop or change the current track; the next command reads
        // from the new list.
        this.playlist = playlist;
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    /**
     * false cancels a play waiting for a playlist load.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            // Clearing the id is what blocks a later load from playing, since onPlaylistLoaded
            // needs a non-null id.
            this.pendingPlaylistId = null;
        }
    }

    public PlayerState getState() {
        return this.state;
    }

    public boolean isPlaying() {
        return this.state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return this.state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return this.state == PlayerState.Stopped;
    }

    /**
     * true while the current track comes from the network rather than the assets or a file.
     */
    public boolean isStreaming() {
        // Stays false after a stop even though the flag is also cleared there, so readers on other
        // threads never see a stale true.
        return this.streaming && this.state != PlayerState.Stopped;
    }

    public boolean hasCurrentTrack() {
        return this.currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public String getNowPlayingText() {
        AudioItem item = this.currentItem;
        // An empty string rather than null, so notifications and broadcasts can use it directly.
        return (item != null && item.title != null) ? item.title : "";
    }

    /**
     * Milliseconds, or -1 while no track is prepared.
     */
    public int getCurrentPosition() {
        // The player is only queried once prepared, because MediaPlayer does not report a position
        // before prepare completes.
        return (this.prepared && this.player != null) ? this.player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 while no track is prepared (a live stream may also report -1).
     */
    public int getDuration() {
        return (this.prepared && this.player != null) ? this.player.getDuration() : -1;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = this.playlist;
        // The playlist's mode wins; the field answers only while no list, or no mode on it, is
        // held.
        return (list != null && list.repeatMode != null) ? list.repeatMode : this.repeatMode;
    }

    /**
     * The mode lives on the playlist, which decides how a finished track advances. The field keeps
     * it while no playlist is held.
     */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Kept in the field too, so a list set later without its own mode falls back to it.
        this.repeatMode = mode;
        Playlist list = this.playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = this.playlist;
        // Without a held list or mode the service reports SEQUENTIAL; it never stores a shuffle
        // mode itself.
        return (list != null && list.shuffleMode != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Seeks the prepared track. While a track is still preparing, it starts at ms instead.
     */
    public void seekTo(int ms) {
        // Only a prepared track broadcasts the position; the delayed seek while preparing reports
        // nothing until it applies.
        if (this.prepared && this.player != null) {
            this.player.seekTo(ms);
            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, ms);
            broadcast(intent);
        } else if (this.state == PlayerState.Preparing) {
            // In Stopped or Paused without a prepared player the seek is dropped.
            this.startPosition = ms;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /**
     * Plays the track at index of the held playlist; -1 means its current track, or the first one.
     * A paused track is resumed rather than restarted, and a track already playing goes on.
     */
    private void play(int index) {
        Playlist list = this.playlist;
        if (list == null) {
            return;
        }
        if (index == -1) {
            // With the list at position 3, -1 plays item 3; a list with no current position plays
            // item 0.
            index = (list.getCurrentIndex() != -1) ? list.getCurrentIndex() : 0;
        }
        AudioItem item = list.getItem(index);
        if (item == null) {
            // An index outside the list yields no item, and the command is ignored without
            // changing the list.
            return;
        }
        // Moved before the check below, so the list points at the requested track even when
        // nothing restarts.
        list.setCurrentIndex(index);
        // The same uri from the same list, while not stopped, is treated as the current track: a
        // paused one resumes, a preparing or playing one is left alone.
        if (this.state != PlayerState.Stopped && AudioItem.isSame(item, this.currentItem)
                && list.playlistId != null && list.playlistId.equals(this.currentPlaylistId)) {
            if (this.state == PlayerState.Paused) {
                resume();
            }
            return;
        }
        startTrack(item);
    }

    private void startTrack(AudioItem item) {
        if (item == null) {
            // A null item, such as the end of a list, stops playback instead.
            stop();
            return;
        }
        // Computed before currentItem is overwritten, so restarting the same track does not
        // re-broadcast the track and text.
        boolean changed = !AudioItem.isSame(item, this.currentItem);
        this.currentItem = item;
        Playlist list = this.playlist;
        this.currentPlaylistId = (list != null) ? list.playlistId : null;
        this.streaming = false;
        if (this.player == null) {
            this.player = new MediaPlayer();
            this.player.setOnPreparedListener(this);
            this.player.setOnCompletionListener(this);
            this.player.setOnErrorListener(this);
        }
        // reset puts the player back in its idle state, which setDataSource requires, and drops
        // any listener call for the old track.
        this.player.reset();
        this.prepared = false;
        // Preparing is set before prepareAsync, so onPrepared knows to start unless a pause
        // arrives in between.
        setState(PlayerState.Preparing);
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
            broadcast(text);
        }
        try {
            if (item.isAsset()) {
                String folder = (list != null) ? list.folder : null;
                // With folder "music" and uri "a.mp3" the asset "music/a.mp3" is opened; an empty
                // or null folder uses the uri as it is.
                AssetFileDescriptor afd = getAssets().openFd((folder != null && !"".equals(folder)) ? folder + "/" + item.uri : item.uri);
                try {
                    this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player does not need the descriptor after setDataSource returns, so it
                    // is closed right away.
                    afd.close();
                }
            } else {
                String cachedPath = getCachedPath(item);
                this.player.setDataSource((cachedPath != null) ? cachedPath : item.uri);
                // Only an uncached web link streams; a cached copy or a local file does not.
                this.streaming = (cachedPath == null) && item.isWebLink();
            }
            // Returns at once; the outcome arrives through onPrepared or onError.
            this.player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure to open or set the source stops playback and reports the track, as a
            // player error would.
            fail(item);
        }
    }

    /**
     * The downloaded copy of a remote track in the cache service's current list, or null when
     * there is none or its file is gone.
     */
    private static String getCachedPath(AudioItem item) {
        AudioCacheService cache = AudioCacheService.instance;
        if (cache == null || !cache.getCacheItem(item.uri).cached) {
            return null;
        }
        String path = cache.getCachePath(item.uri);
        // A cached entry whose file has been removed falls back to the uri, so the track plays
        // from its source.
        return (path != null && new File(path).exists()) ? path : null;
    }

    private void pause() {
        if (this.state == PlayerState.Playing) {
            // Only Playing touches the player; in Preparing the player has not started, and Paused
            // or Stopped ignore the command.
            this.player.pause();
            setState(PlayerState.Paused);
        } else if (this.state == PlayerState.Preparing) {
            // onPrepared sees Paused and does not start.
            setState(PlayerState.Paused);
        }
    }

    private void resume() {
        if (this.prepared) {
            // Only a prepared player may be started.
            this.player.start();
            setState(PlayerState.Playing);
        } else {
            // Paused while preparing: onPrepared starts it.
            setState(PlayerState.Preparing);
        }
    }

    private void stop() {
        if (this.player != null) {
            // reset rather than release: the same MediaPlayer is reused by the next startTrack.
            this.player.reset();
        }
        this.prepared = false;
        this.streaming = false;
        setState(PlayerState.Stopped);
        // Nothing plays, so the started service may end; it lives on while an activity is bound.
        stopSelf();
    }

    /**
     * Reports a track that cannot be played. The state goes to Stopped first, so the error message
     * is what the status line shows last.
     */
    private void fail(AudioItem item) {
        stop();
        Intent intent = new Intent(BROADCAST_ERROR);
        // For example a track titled "Intro" gives "Unable to play Intro"; an empty or null title
        // falls back to the uri.
        intent.putExtra(EXTRA_ERROR_MESSAGE, "Unable to play " + ((item.title != null && item.title.length() > 0) ? item.title : item.uri));
        broadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set first, so position, duration and seeks work from here on.
        this.prepared = true;
        if (this.startPosition > 0) {
            mp.seekTo(this.startPosition);
        }
        // Cleared whether or not it was used, so it never carries over to the next track.
        this.startPosition = 0;
        // Anything other than Preparing, such as a pause that arrived while preparing, leaves the
        // prepared track waiting.
        if (this.state == PlayerState.Preparing) {
            mp.start();
            setState(PlayerState.Playing);
        }
    }

    /**
     * The playlist decides what follows by its repeat and shuffle modes: ONE_TRACK stays on the
     * track, ALL_TRACKS wraps, and OFF gives nothing after the last track, which stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        Playlist list = this.playlist;
        // TRACK_END lets the playlist apply its repeat mode, unlike the MANUAL advance of the NEXT
        // command.
        if (list != null && list.next(Playlist.AdvanceTrigger.TRACK_END)) {
            startTrack(list.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * true tells the player the error is handled, so onCompletion does not follow.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        AudioItem item = this.currentItem;
        if (item != null) {
            fail(item);
        } else {
            stop();
        }
        // Returning false would make MediaPlayer call onCompletion, which could advance to another
        // track.
        return true;
    }

    private void setState(PlayerState newState) {
        this.state = newState;
        Playlist list = this.playlist;
        if (list != null) {
            // Mirrored onto the playlist, so whoever holds the list can read the state without the
            // service.
            list.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        // Always 0 for this MediaPlayer-based service.
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcast(intent);
        // Runs on every state change, so the notification's text and ongoing flag follow each
        // transition.
        updateForeground();
    }

    /**
     * In the foreground only while a track is preparing or playing. A paused track keeps its
     * notification (now dismissable); a stop removes it.
     */
    private void updateForeground() {
        if (this.state != PlayerState.Stopped) {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentText(getNowPlayingText())
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOnlyAlertOnce(true)
                    .setOngoing(this.state != PlayerState.Paused)
                    .setShowWhen(false);
            Playlist list = this.playlist;
            if (list != null) {
                builder.setContentTitle(list.playlistName);
                builder.setContentIntent(createContentIntent(list));
            }
            // Each call posts the rebuilt notification under the same id, replacing the previous
            // one.
            startForeground(NOTIFICATION_ID, builder.build());
        }
        if (this.state == PlayerState.Paused || this.state == PlayerState.Stopped) {
            // false keeps the notification while leaving the foreground; true for Stopped removes
            // it too.
            stopForeground(this.state == PlayerState.Stopped);
        }
    }

    /**
     * Opens the playlist's activity. Without an activityClassName it is named by the part of the
     * playlist id before "/" (ids look like "Audio496887/playlist_1").
     */
    private PendingIntent createContentIntent(Playlist list) {
        String className = list.activityClassName;
        if (className == null || className.length() == 0) {
            String id = (list.playlistId != null) ? list.playlistId : "";
            int slash = id.indexOf('/');
            // With id "Audio496887/playlist_1" the class becomes the package name plus
            // ".Audio496887"; an id without "/" is used whole, and an empty one gives the package
            // name followed by a dot.
            className = getPackageName() + "." + ((slash >= 0) ? id.substring(0, slash) : id);
        }
        Intent intent = new Intent();
        intent.setClassName(this, className);
        intent.putExtra("fromNotification", true);
        // NEW_TASK is needed because the activity is started from a notification, outside any
        // task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    private void broadcast(Intent intent) {
        // Receivers must list the default category in their filters, because every category on the
        // intent has to match for delivery.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }
}
