/*
 * Drives a screen that lists a set of audio tracks and plays them through a bound AudioService,
 * keeping the list, the play/pause/seek controls and the shuffle and repeat indicators in step
 * with what the service reports. onCreate either builds the playlist straight from resource arrays
 * or, when it is expandable, asks Audio496787_PlaylistManager to load or expand it;
 * PlaylistManagerReceiver then installs the result through syncServicePlaylist and setupAdapter.
 * onStart binds AudioService and AudioCacheService and registers three local receivers, and onStop
 * saves the playlist, cancels the cache pass and undoes those bindings and registrations. The
 * playlist field is shared by the adapter, the service, PlaylistCacheTask and the track-info,
 * share and ringtone flows reached from the context menu. Shuffle and repeat modes are kept in
 * preferences and replace the modes of any playlist that is loaded.
 */
package id.pritafen.lagusedihlengkap;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio496787 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextListener {

    private static boolean initialFlag = true;

    /**
     * Shared by every instance; isParentReachable hands it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Background colour for the music controls, taken from the toolbar swatch whenever
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int toolbarColor;

    /**
     * Last text put into the track title view, kept even when that view is missing. It goes into
     * the saved state, and updatePlayerUi and the receivers compare it with the no-track string to
     * decide whether to replace it.
     */
    private String statusText;

    /**
     * <p>used when the activity binds to AudioService.</p>
     */
    private AudioService audioService;

    /**
     * <p>receiver for messages sent by AudioService to the activity, the most important ones
     * are when the player state changes, so that the UI can respond appropriately.</p>
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * true if we bound to AudioCacheService, false otherwise.
     */
    private boolean cacheBound;

    /**
     * used when the activity binds to AudioCacheService.
     */
    private AudioCacheService audioCacheService;

    /**
     * receiver for messages sent by the SetRingtoneService.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * <p>receiver for messages sent by the playlist manager service to the activity.</p>
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Used to receive broadcasted intents.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * At most one cache pass is referenced here: startPlaylistCacheTask cancels the previous task
     * before creating a new one, and onStop cancels it and drops the reference.
     */
    private Audio496787.PlaylistCacheTask playlistCacheTask;

    /**
     * <p>view representing track info dialog.</p>
     */
    private View trackInfoView;

    /**
     * <p>scroll position if and when track info is restored by changing/rotating device.</p>
     */
    int trackInfoScrollY;

    /**
     * <p>values for showing in track info text views.</p>
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;

    /**
     * Set while the progress dialog (id 3) fetches info for this track; onPrepareDialog reads it
     * to start the fetch and showTrackInfo clears it when results arrive. If it is non-null in the
     * saved state, onCreate treats track info as still pending.
     */
    AudioItem trackInfoItem;

    /**
     * <p>keep a reference to the task that requests track info in case we have to cancel it.</p>
     */
    TrackInfoTask getTrackInfoTask;

    /**
     * URI of the last live stream whose info request produced no result; isNewTrack compares
     * against it so that stream is shown with empty info without a new request. It also travels
     * through the saved state under its own key.
     */
    volatile String lastBadHtml;

    /**
     * True when the track arrays describe a playlist that the playlist manager loads, expands and
     * saves; onRestart refreshes and onStop saves only in that case.
     */
    private boolean playlistExpandable;

    /**
     * <p>true if we plan to auto-play a track, false if the activity is being re-created
     * or was opened from the notification.</p>
     */
    private boolean autoPlayPending;

    /**
     * <p>true while the activity is being re-created because of a configuration change.</p>
     */
    private boolean configChanging;

    /**
     * <p>the main recycler view which holds list items.</p>
     */
    protected RecyclerView recyclerView;

    /**
     * Vertical layout for the list; saveListPosition reads its first fully visible row and
     * restoreListPosition scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action of the options menu, or null before the menu exists or when needRefreshAction
     * is false; animateRefresh and stopRefreshAnimation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    /**
     * used to determine when to start showing our refresh progress icon animation.
     */
    private boolean startProgressWhenReady;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
     * carried through the saved state.
     */
    private boolean needRefreshAction;

    /**
     * <p>whether or not track info is currently being displayed in its own dialog.</p>
     */
    boolean showingTrackInfo;

    /**
     * <p>the playlist that this activity is managing.</p>
     */
    private Playlist playlist;

    private PlaybackServiceState cacheStatusWatcher;

    /**
     * Looked up again by updatePlayerUi and dropped in onStop; its progress and max use the same
     * units as the service's position and duration, which TimeFormatter turns into labels.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached view for the status text. It is cleared in onStop and when a track is started, and
     * updatePlayerUi treats a null here as a reason to take the now-playing text from the service
     * again.
     */
    private TextView trackTitleView;

    /**
     * Play and pause occupy the same place: updatePlayPauseButtons shows exactly one of them when
     * both views exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 until onCreate resolves the application name resource; the share actions use it for their
     * fallback message.
     */
    int appNameResId = -1;

    /**
     * ringtone type and item that wait for a permission to be granted.
     */
    private int pendingPermissionType = -1;
    /**
     * Track position waiting for the ringtone, notification or alarm permission, paired with
     * pendingPermissionType; both go back to -1 when the request ends or is refused.
     */
    private int pendingItemId = -1;

    /**
     * Replaced from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast is created lazily and then reused, with only its text changed, by showToast.
     */
    private Toast toast = null;

    /**
     * <p>primary and secondary colors of the music controls.</p>
     */
    private int primaryColor = -536870913;

    /**
     * Tint for an inactive shuffle or repeat indicator; applyToolbarColors derives it from the
     * toolbar theme and the primary colour.
     */
    private int secondaryColor = -536870913;

    /**
     * <p>true if activity is bound to AudioService, false otherwise.</p>
     */
    private boolean serviceBound = false;

    /**
     * true while activity is in the process of binding to AudioService.
     */
    private boolean serviceBinding = false;

    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate both the entries
     * onCreateTrackContextMenu adds and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * True shows the share item as a toolbar action with its own icon; false removes it from the
     * options menu.
     */
    private boolean shareActionEnabled = true;

    /**
     * Flipped on each blink tick; it decides whether the next tick shows or hides the current time
     * label.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity on its main thread, so work posted here (dialog removal and
     * showing track info) runs on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when onCreate ran, or -1 if no display was returned.
     */
    private int displayRotation = -1;

    /**
     * the track to play as soon as the playlist and the service are ready.
     */
    private int autoPlayTrack = -1;

    /**
     * <p>called when the audio service binds or re-binds with this
     * activity. Use this opportunity to find out the current state of things.</p>
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // The binder holds a reference to the running service. After the UI is refreshed, the
        // service's playlist is compared with ours: an equal, non-empty one is adopted so the
        // service and adapter share one object, while an empty or missing one is replaced by ours.
        // Then any pending auto-play is carried out.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // Refreshing first lets the check below see whether the service is paused on this same
            // playlist, in which case the paused time starts blinking.
            updatePlayerUi();

            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                startBlinkTimer();
            }

            // A non-empty service playlist that is a different list is left as it is at this step;
            // only an equal one is adopted, keeping the service's own current index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The start offset is set to 0 and auto-play turned off, the same pair of
                        // steps used wherever this class gives the service a playlist.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // the service has no playlist of its own, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // A track named by the launching intent takes priority over the general auto-play
                // request; both flags are cleared afterwards so the request is carried out once
                // only.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A service playing or paused on this same list is left alone.
                    if (audioService.isStopped() || !playlist.isSamePlaylist(servicePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Runs last because getShuffleMode and getRepeatMode may fall back to the service's
            // values, which exist only now.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg) {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * The cache service is pointed at the shared cache file and merges this screen's own cache
     * file into it, then a cache pass starts if the playlist is already there; otherwise
     * setupAdapter starts it later.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio496787_cache.dat");
            startPlaylistCacheTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg) {
            // The disconnect only clears flags; audioCacheService keeps its reference until
            // onStop.
            cacheBound = false;
            cacheStatusWatcher = null;
        }
    };

    /**
     * Blinks the current time display while playback is paused.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position once and re-posts itself after 1000 ms only while the service
     * reports playing, so the loop ends by itself after a pause or stop; updatePlayerUi starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int currentTime = audioService.getCurrentPosition();
                // A position of -1 means the service has none to report; the bar is given -1,
                // which ProgressBar clamps to 0, and the label shows 0:00.
                if (currentTime != -1) {
                    seekBar.setProgress(currentTime);
                    setCurrentTime(TimeFormatter.format(currentTime));
                } else {
                    seekBar.setProgress(currentTime);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Delegates to the shared checker with the "material" key; the result is used by the base
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE; the list position is kept
     * apart, in the file returned by getPreferences.
     */
    private SharedPreferences getActivityPreferences() {
        return this.getSharedPreferences("id.pritafen.lagusedihlengkap" + ".AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496787_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the string "audio_event" from the activity type.
     */
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Sets up views, restores the track-info and refresh state, decides whether to auto-play, and
     * either builds the playlist now or asks the playlist manager for it. Binding to the services
     * is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496787_activity_title);

        // The music controls come from a stub. setInflatedId(NO_ID) keeps the id of the inflated
        // layout's root, and a failed inflate hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Views are looked up only if not already cached, and each control's click is routed to
        // onClick.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton leftArrow = (ImageButton) findViewById(R.id.prev);
        if (leftArrow != null)
            leftArrow.setOnClickListener(this);

        ImageButton rightArrow = (ImageButton) findViewById(R.id.next);
        if (rightArrow != null)
            rightArrow.setOnClickListener(this);

        ImageButton shuffIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffIndicator != null)
            shuffIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
        // size, so it can skip a full layout pass.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(layoutManager);

        if (this.appNameResId == -1)
            this.appNameResId = AppUtils.getAppNameResId(this);

        // This local is true if the dialog was showing or a fetch was under way when the state was
        // saved. Together with the field, it turns off the one-day age limit when the playlist is
        // loaded below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState.
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null)
                showingTrackInfo = true;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // setStatusText both stores the text again and shows it in the title view if that view
            // exists.
            if (this.statusText != null)
                this.setStatusText(this.statusText);
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        Intent intent = this.getIntent();
        if (intent != null) {
            // -1 means no specific track was requested. A restored activity has used it already.
            this.autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // no auto-play when the activity is simply being restored
        this.autoPlayPending = (fromNotification || (savedInstanceState != null)) ? false : true;

        // If the manager is already loading or expanding, no new request is sent; its answer
        // reaches PlaylistManagerReceiver once onStart registers it. Expandable playlists are sent
        // to the manager, and the rest are built here.
        if (!Audio496787_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio496787_track_types, R.array.Audio496787_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The age limit is one day. While track info is being restored, 0 is passed
                // instead.
                this.loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable playlist is built in place from the resource arrays, with the
                // stored shuffle and repeat modes and this class name, then shown straight away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio496787/playlist_0";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Audio496787_track_files, R.array.Audio496787_track_titles, R.array.Audio496787_track_descriptions, R.array.Audio496787_track_types);
                loaded.updateMode = Playlist.UpdateMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.activityClassName = this.getClass().getName();
                this.playlist = loaded.build();

                this.setupAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Without saved state the flags are recomputed from the resource arrays; after a
                // restore the saved values are kept.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio496787_track_types, R.array.Audio496787_track_files);
            }
            // If the manager is expanding, the refresh animation starts, or is queued until the
            // menu exists.
            if (Audio496787_PlaylistManager.isExpanding(this)) {
                this.animateRefresh();
            }
        }

        // While this screen is in front, the volume keys adjust music volume.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (null != display) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors to take the colours from the toolbar theme.
        this.applyToolbarColors(-1);
    }

    /**
     * With -1, primary becomes the content colour of the toolbar theme; if no theme is set, the
     * previous primary value stays. Any other value is used as primary directly. Secondary starts
     * equal to primary and is then derived from the theme and primary when a theme exists. Both
     * are then applied to each control that is found.
     */
    private void applyToolbarColors(int toolbarTheme) {
        if (toolbarTheme == -1) {
            int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (res != 0) {
                this.primaryColor = ThemeUtils.getContentColor(ThemeUtils.getThemedContext(this, res));
            }
        } else {
            this.primaryColor = toolbarTheme;
        }
        this.secondaryColor = this.primaryColor;
        int res = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (res != 0) {
            this.secondaryColor = ThemeUtils.getSecondaryContentColor(ThemeUtils.getThemedContext(this, res), this.primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(this.primaryColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(this.primaryColor);
        }

        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(this.primaryColor);
        }
    }

    /**
     * Called with the toolbar swatch colours. A toolbar colour of -1 leaves the controls'
     * background alone, and the text colour is passed on, where -1 again means the theme decides.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(textColor);
    }

    /**
     * Reads the player type, binds both services if not already bound, registers the three local
     * receivers and refreshes the controls. onStop reverses each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding prevents a second bind while the first is still pending. The intent
        // carries the START action and player type 0.
        if (!this.serviceBound && !this.serviceBinding) {
            Intent intent = new Intent("id.pritafen.lagusedihlengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);

            this.serviceBinding = true;
            this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            this.bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only when its field is null; onStop unregisters and nulls them,
        // so every start registers a new set.
        if (this.audioServiceReceiver == null) {
            IntentFilter playingFilter = new IntentFilter("id.pritafen.lagusedihlengkap.broadcast.STATE_CHANGED");
            playingFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playingFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.POSITION_CHANGED");
            playingFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.TRACK_CHANGED");
            playingFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.ERROR");
            playingFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null)
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, playingFilter);
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("id.pritafen.lagusedihlengkap.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("id.pritafen.lagusedihlengkap.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }

        // Register receiver that gets broadcasts from the playlist manager service
        if (this.playlistManagerReceiver == null) {
            // These actions all belong to this screen's playlist manager and are handled by
            // PlaylistManagerReceiver.
            IntentFilter playlistFilter = new IntentFilter("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs before the service connects, so the controls show the no-track state until
        // onServiceConnected refreshes them.
        this.updatePlayerUi();
    }

    /**
     * On return to the screen, an expandable playlist is refreshed according to the manager's last
     * status.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only playlists the manager handles are refreshed on return. EXPANDED is expanded again,
        // while SAVED is reloaded if it is less than one day old.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio496787_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The scroll position is saved each time the screen leaves the front, and configChanging
        // is reset here.
        super.onPause();

        this.saveListPosition();
        this.configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable playlist unless the manager is still busy with it, cancels the cache
     * pass, then unbinds and unregisters everything onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        // the playlist is not saved while the playlist manager is still loading it
        if (this.playlistExpandable && !Audio496787_PlaylistManager.isLoadingOrExpanding(this)) {
            this.savePlaylist();
        }

        // cancel(true) interrupts the background pass, whose loop also stops when isCancelled
        // turns true; the cache service reference is dropped further down.
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }

        // A bind that is still pending is undone too, because bindService has already registered
        // the connection.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(audioServiceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            this.unbindService(cacheServiceConnection);
            this.cacheBound = false;
            this.audioCacheService = null;
            this.cacheStatusWatcher = null;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Both views are looked up again the next time they are needed.
        this.trackTitleView = null;
        this.seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Stops the track-info fetch and the blink timer before the base class tears the activity
     * down.
     */
    @Override
    public void onDestroy() {

        if (this.getTrackInfoTask != null) {
            this.getTrackInfoTask.cancel(true);
            this.getTrackInfoTask = null;
        }
        this.trackInfoItem = null;
        if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        this.audioService = null;

        super.onDestroy();
    }

    /**
     * The framework calls this only when the activity is being re-created for a configuration
     * change; the flag goes back to false in the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves everything onCreate reads back: the pending track-info item, the last failed stream,
     * the dialog fields and scroll offset, the refresh flags and the status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is saved only while its info is being fetched; onCreate takes its presence as a
        // sign that track info is still pending.
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo && this.trackInfoView != null) {
            // the scroll view does not keep its scroll position by itself
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Gives the manager, through its static setter, a playlist built here without adding tracks,
     * along with the resource ids of the track arrays, the file name and the instruction to save
     * after expanding. The answer comes back as PLAYLIST_EXPANDED or an ERROR broadcast, handled
     * by PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent playlistIntent = new Intent("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio496787_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio496787/playlist_0";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio496787_PlaylistManager.setCurrentPlaylist(expander.build());
        playlistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496787_track_files);
        playlistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496787_track_titles);
        playlistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496787_track_descriptions);
        playlistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496787_track_types);
        playlistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILENAME", "Audio496787_playlist.json");
        playlistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(playlistIntent);
        this.animateRefresh();
    }

    /**
     * The adapter is created once, and later calls only swap its playlist; then the scroll
     * position is restored and a cache pass starts. Auto-play here starts a track only if the
     * service is stopped, or paused on a different playlist; a service that is playing is left
     * alone.
     */
    private void setupAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio496787));
        } else {
            PlaylistAdapter existingAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (existingAdapter != null) {
                existingAdapter.setPlaylist(this.playlist);
            }
        }

        // The position is restored after the adapter has its items, so scrollToPosition has rows
        // to reach.
        this.restoreListPosition();
        this.startPlaylistCacheTask();

        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (this.autoPlayPending) {
                boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !matches)) {
                    this.playTrackAt(0);
                }
            } else {
                // Neither auto-play request is pending, so there is nothing to clear.
                return;
            }
            // Cleared even when no track was started, so a later setupAdapter call does not try
            // again. If the service is not bound yet, the flags stay set for onServiceConnected.
            this.autoPlayPending = false;
        }
    }

    /**
     * Negative positions are ignored; others start playback at that row.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position < 0) {
            return;
        }
        this.playTrackAt(position);
        Audio496787.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Sets the index on our playlist, then gives the service the playlist and a play intent
     * carrying the index. The service is not touched when the adapter has no item at that position
     * or the service reference is null.
     */
    private void playTrackAt(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(position);
        }
        if (track != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("id.pritafen.lagusedihlengkap.extra.TRACK_INDEX", position);

            this.startService(playIntent);

            // Clearing the cached title view makes updatePlayerUi take the new now-playing text
            // from the service.
            this.trackTitleView = null;
            // With a reference left over from an earlier connection but no live binding, the same
            // play intent is used to bind again; onServiceConnected then refreshes the UI.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.updatePlayerUi();
            }
        }
    }

    /**
     * Applies the mode to the service and our playlist, updates the icon and stores it under
     * REPEAT_MODE with commit, which writes synchronously. The toast is skipped for a null or
     * empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        // we also persist it in preferences in case the service goes away
        SharedPreferences prefs = this.getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * SHUFFLE reorders our playlist; the service's playlist gets the mode too, and is reshuffled
     * only when its order differs from ours or we have no playlist. The mode is stored under
     * PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle(); // actually shuffle it if we are randomizing
            }
        }
        Playlist playingList = (this.audioService != null) ? this.audioService.getPlaylist() : null;
        if (playingList != null) {
            playingList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!playingList.hasSameOrder(this.playlist)) : true)) {
                playingList.shuffle(); // actually shuffle it if we are randomizing
            }
        }
        updateShuffleIcon(mode);
        // we also persist it in preferences in case the service goes away
        SharedPreferences prefs = this.getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Order of sources: preferences, then our playlist, then the service, then OFF. loadRepeatMode
     * returns OFF when nothing is stored, so the later fallbacks apply only when no preferences
     * object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = this.loadRepeatMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the stored default and the last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = this.loadShuffleMode();
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = this.getActivityPreferences();
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // RepeatMode constant.
        return (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = this.getActivityPreferences();
        return (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * Reads "listIndex" from the activity's own preferences; a missing value scrolls to row 0.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int savedPosition = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(savedPosition);
            }
        }
    }

    /**
     * Stores the first fully visible row; with the playlist it also records the player state name
     * and the current index. Without a layout manager nothing is written.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int first = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                // also happens when the list is empty
                first = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playerState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Inflates the options menu, then keeps or removes the share and refresh items according to
     * the flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If an expand began before the menu existed, animateRefresh had set
        // startProgressWhenReady, so the animation starts now that the item is known.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.animateRefresh();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Marks the checked entry in the shuffle and repeat submenus. Any shuffle mode other than
     * SEQUENTIAL checks "on", and any repeat mode other than the two named cases checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // current shuffle mode
        MenuItem mode;
        mode = menu.findItem(R.id.shuffle_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
                int item = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem mitem = sub.findItem(item);
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        // current repeat mode
        mode = menu.findItem(R.id.repeat_mode);
        if (mode != null) {
            SubMenu sub = mode.getSubMenu();
            if (sub != null) {
                int item = R.id.repeat_mode_off;
                switch (this.getRepeatMode()) {
                    case ONE_TRACK:
                        item = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        item = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                MenuItem mitem = sub.findItem(item);
                if (mitem != null) {
                    mitem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem aItem) {
        boolean handled = false;
        int id = aItem.getItemId();
        switch (id) {
            // When the service has a track, the message is built from its now-playing text,
            // ignoring the no-track string, with the URI added for web links. Otherwise the
            // playlist's current item is described. An empty result falls back to the app name.
            case R.id.share: {
                String msg = "";
                if (this.audioService != null && this.audioService.hasCurrentTrack()) {
                    String trackDescription = this.audioService.getNowPlayingText();
                    if (trackDescription != null && trackDescription.length() > 0 && !trackDescription.equals(this.getString(R.string.no_track))) {
                        msg = this.getString(R.string.listening_to, trackDescription);
                    }
                    AudioItem track = this.audioService.getCurrentItem();
                    if (track != null && track.isWebLink()) {
                        if (msg.length() > 0)
                            msg += " ";
                        msg += track.uri;
                    }
                } else if (this.playlist != null) {
                    if (this.playlist.getCurrentIndex() != -1) {
                        msg = this.describeTrack(this.playlist.getCurrentItem());
                    }
                }

                // fall back to a default message if none has been set
                if (msg.length() == 0) {
                    msg = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, msg);
                this.startActivity(sharingIntent);

                handled = true;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    Intent stop = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stop);
                }

                handled = true;
                break;
            }

            // These two leave handled false, so the call also reaches super.onOptionsItemSelected.
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat changes from the menu apply only once a playlist exists; without one the item
            // goes to the base class.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before expanding so it can be restored when
            // setupAdapter installs the new list.
            case R.id.refresh:
                this.saveListPosition();
                this.expandPlaylist();
                Audio496787.getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(aItem);
    }

    /**
     * True only when the service is bound and holds a playlist equal to ours; most UI updates and
     * the service receiver depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Group ids carry the action and item ids carry the track position, which
     * onContextItemSelected decodes. Group 6 is track info, 1 ringtone (only on phones), 2
     * notification sound, 3 alarm sound and 4 share. Invalid positions get no entries.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu aMenu, int aPosition) {
        if (this.playlist != null && this.playlist.isValidIndex(aPosition)) {
            AudioItem item = this.playlist.getItem(aPosition);
            if (item != null) {
                aMenu.setHeaderTitle(item.title);
                aMenu.add(6, aPosition, 0, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && this.isPhoneDevice()) {
                aMenu.add(1, aPosition, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                aMenu.add(2, aPosition, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                aMenu.add(3, aPosition, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                aMenu.add(4, aPosition, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Otherwise the group picks the action and the item id is
     * the track position; handled groups return true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        int index = aItem.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(aItem);
        }
        int groupId = aItem.getGroupId();
        switch (groupId) {

            // For a downloadable track that is not a live stream, builds a PendingIntent that will
            // play this index (with player type 0, playlist id, the manager's action prefix, the
            // title, and a second PendingIntent that reloads Audio496787_playlist.json). It is
            // queued with the download, through the bound cache service or a DOWNLOAD intent.
            case 11: {

                Intent playTrackServiceIntent;
                PendingIntent playTrackServiceLoadIntent;

                if (this.playlist != null) {
                    AudioItem loadItem = this.playlist.getItem(index);
                    if (loadItem != null && loadItem.isDownloadable()) {
                        if (!loadItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from UniqueIds, because
                            // intents that differ only in extras would otherwise resolve to the
                            // same PendingIntent.
                            int downloadIntentId = UniqueIds.next();
                            Playlist listToPlay = this.playlist;
                            String trackTitle = loadItem.title;

                            playTrackServiceIntent = new Intent("id.pritafen.lagusedihlengkap.audio.action.PLAY", null, this, AudioService.class);
                            playTrackServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.TRACK_INDEX", index);
                            playTrackServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);
                            if (listToPlay != null) {
                                playTrackServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYLIST_ID", listToPlay.playlistId);
                            }
                            playTrackServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio496787_PlaylistManager.getActionPrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                playTrackServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.TITLE", trackTitle);
                            }
                            Intent playlistLoadIntent = Audio496787_PlaylistManager.createLoadIntent(this, "Audio496787_playlist.json");
                            playTrackServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), playlistLoadIntent, 0));
                            playTrackServiceLoadIntent = PendingIntent.getService(this, downloadIntentId, playTrackServiceIntent, 0);
                            if (playTrackServiceLoadIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.enqueueDownload(loadItem.uri, false, true, playTrackServiceLoadIntent);
                                } else {
                                    Intent startDownloadService = new Intent("id.pritafen.lagusedihlengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    startDownloadService.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", loadItem.uri);
                                    startDownloadService.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", true);
                                    startDownloadService.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY_INTENT", playTrackServiceLoadIntent);
                                    this.startService(startDownloadService);
                                }
                                Audio496787.getEventKey();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Starts a download without auto-play for a downloadable track that is not a live
            // stream, through the bound service or a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    AudioItem loadItem = this.playlist.getItem(index);

                    if (loadItem != null && loadItem.isDownloadable()) {
                        if (!loadItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(loadItem.uri);
                            } else {
                                Intent startDownloadService = new Intent("id.pritafen.lagusedihlengkap.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                startDownloadService.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", loadItem.uri);
                                startDownloadService.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", false);
                                this.startService(startDownloadService);
                            }
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    AudioItem dlItem = this.playlist.getItem(index);
                    if (dlItem != null) {
                        this.audioCacheService.cancelDownload(dlItem.uri);
                    }
                }

                break;
            }
            case 14: {

                this.playTrackAt(index);
                Audio496787.getEventKey();
                this.getActivityTitleForAnalytics();

                break;
            }
            case 15: {

                this.playTrackAt(index);
                Audio496787.getEventKey();
                this.getActivityTitleForAnalytics();

                break;
            }
            // Pauses only if the service plays our playlist and this row is its current track.
            case 16: {
                boolean shouldPause = (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));

                if (shouldPause) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(pauseIntent);
                }
                break;
            }

            case 17: {
                boolean shouldStop = (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index));

                if (shouldStop) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(stopIntent);
                }
                break;
            }

            // For the service's current track in our playlist, seeks to 0 and resets the cached
            // index; for other tracks only the cached index is reset, which needs the bound cache
            // service. The list is redrawn only if something was reset.
            case 18: {

                boolean reset = false;
                if (this.audioService != null && this.playlist != null) {

                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setCacheIndex(this.playlist.getTrackUri(index), 0);
                        }
                        reset = true;
                    } else if (this.audioCacheService != null) {
                        this.audioCacheService.setCacheIndex(this.playlist.getTrackUri(index), 0);
                        reset = true;
                    }
                    if (reset) {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }

                break;
            }
            // Deletes the cached copy, either through the bound service or with a DELETE intent to
            // AudioCacheService.
            case 19: {

                if (this.playlist != null) {

                    AudioItem dlItem = this.playlist.getItem(index);
                    if (dlItem != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteCache(dlItem.uri);
                        } else {
                            Intent deleteCacheService = new Intent("id.pritafen.lagusedihlengkap.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            deleteCacheService.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", dlItem.uri);
                            this.startService(deleteCacheService);
                        }
                    }
                }
                break;
            }
            // showDialog(3) leads to onPrepareDialog, which starts the fetch for trackInfoItem, so
            // the item must be set first.
            case 6: {
                if (this.playlist != null) {
                    AudioItem trackContextItem = this.playlist.getItem(index);
                    if (trackContextItem != null) {
                        this.trackInfoItem = trackContextItem;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Writing system settings is checked first. If that is missing, the user is sent to
            // the system settings screen, and onActivityResult continues with the storage step.
            case 1: {
                if (this.ringtoneEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtonePermission(1, index);
                    } else {
                        this.requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtonePermission(2, index);
                    } else {
                        this.requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmEnabled) {
                    if (this.canWriteSettings()) {
                        this.requestSetRingtonePermission(3, index);
                    } else {
                        this.requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            // Shares a description of the chosen track, falling back to the app name; a missing
            // item or playlist shows an error toast instead.
            case 4: {
                Intent shareIntent = null;

                if (this.shareEnabled) {
                    if (this.playlist != null) {
                        AudioItem track = this.playlist.getItem(index);
                        if (track != null) {
                            String msg = describeTrack(track);
                            // fall back to a default message if none has been set
                            if (msg.length() == 0) {
                                msg = this.getString(R.string.listening_to, AppUtils.getAppName(this, this.appNameResId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);

                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(aItem);
        }

        return true;
    }

    /**
     * Records the menu type (1, 2 or 3) and track as pending, then needs WRITE_EXTERNAL_STORAGE.
     * If it is granted, the sound is set at once. If not, the permission is requested with the
     * menu type as request code, so onRequestPermissionsResult knows which sound to set; a
     * rationale dialog comes first when the system asks for one.
     */
    private void requestSetRingtonePermission(int ringtoneType, int itemIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemId = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read when the button is pressed, so it
                                // matches the pending type.
                                ActivityCompat.requestPermissions(Audio496787.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // A refusal or dismissal drops the pending request, so a later
                                // permission result cannot act on it.
                                pendingPermissionType = -1;
                                pendingItemId = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            }
        } else {
            // Menu types 1, 2 and 3 become RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and
            // TYPE_ALARM, the values getRingtoneTypeLabel accepts. Any other value would throw
            // there.
            switch (ringtoneType) {
                case 1:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    this.setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            // The request has been carried out, so nothing stays pending.
            this.pendingPermissionType = -1;
            this.pendingItemId = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which value; dismissing with
     * back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Only PERMISSION_GRANTED sets the sound. An empty grantResults, which
                // happens when the request is interrupted, counts as refused.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared for every request code, including those passed on to the base
        // class.
        this.pendingPermissionType = -1;
        this.pendingItemId = -1;
    }

    /**
     * Records the pending request and offers to open the system write-settings screen for this
     * package. Request code 50 is the one onActivityResult watches for.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        this.pendingPermissionType = ringtoneType;
        this.pendingItemId = itemIndex;
        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:id.pritafen.lagusedihlengkap"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemId = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemId = -1;
            }
        });
    }

    /**
     * Before Android M there is no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Clears the task and item at once; on the handler it removes the progress dialog, fills the
     * fields, resets the scroll and shows the info dialog. Going through the handler keeps the
     * dialog changes on the UI thread whatever thread the listener is called from.
     */
    private void showTrackInfo(final AudioItem track, final StreamInfo info) {
        this.getTrackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrack(track.uri);
                }
            });
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL gives false. Example:
     * lastBadHtml "s1" and url "s1" give false, so onPrepareDialog shows empty info without a new
     * request.
     */
    private boolean isNewTrack(final String url) {
        boolean isNew = false;
        if (url != null) {
            isNew = (!url.equals(lastBadHtml)) ? true : false;
        }

        return isNew;
    }

    /**
     * Dialog 2 holds track info in a freshly inflated view kept in trackInfoView; OK or cancel
     * clears showingTrackInfo. Dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch and removes it, so it is built again next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog) dialog).setMessage(this.getString(R.string.getting_track_info));
                ((ProgressDialog) dialog).setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogToCancel) {
                        if (getTrackInfoTask != null) {
                            getTrackInfoTask.cancel(true);
                            getTrackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each section's heading, line and text are hidden when its value is null or
     * empty; otherwise the text is set and shown. For dialog 3, preparing the dialog starts the
     * info request.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Nothing is filled unless the info dialog is meant to be showing and its view exists.
            if (!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    titleText.setText(this.trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(this.trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(this.trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(this.trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(this.trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(this.trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // post waits until the view has been laid out, so scrollTo can reach the saved
                    // offset. The offset is restored only when a description is shown.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Preparing dialog 3 is what starts the track info request. trackInfoItem must be
            // set before showDialog(3), as the track context menu does.
            final AudioItem target = this.trackInfoItem;
            // With no item to fetch, the dialog is removed on a later turn of the handler, because
            // it is in the middle of being shown now.
            if (target == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }

            // A live stream not yet known to fail is queried with StreamInfoTask; a null result
            // records its URI in lastBadHtml and shows empty info. A stream that failed before
            // shows empty info straight away.
            if (target.type.isLiveStream()) {
                if (this.isNewTrack(target.uri)) {
                    this.trackInfoItem = target;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo info) {
                            if (info == null) {
                                lastBadHtml = target.uri;
                                showTrackInfo(target, StreamInfo.empty());
                            } else {
                                showTrackInfo(target, info);
                            }
                        }
                    };
                    StreamInfoTask task = new StreamInfoTask(listener);
                    this.getTrackInfoTask = task;
                    task.execute(new String[]{target.uri});
                    return;
                }
                this.showTrackInfo(target, StreamInfo.empty());
                return;
            }

            this.trackInfoItem = target;
            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                @Override
                public void onTrackInfo(StreamInfo info) {
                    showTrackInfo(target, info);
                }
            };
            // Asset tracks are read from the APK under the playlist folder: folder "music" with
            // uri "a.mp3" opens "music/a.mp3", while a null or empty folder opens "a.mp3". If
            // opening fails, empty info is shown through the handler.
            if (target.isAsset()) {
                AssetInfoTask task = new AssetInfoTask(listener);
                this.getTrackInfoTask = task;
                try {
                    String uriString = target.uri;
                    // After a rotation the dialog is prepared before the playlist is back.
                    String folder = (this.playlist != null) ? this.playlist.folder : null;
                    String filename = (folder != null && !"".equals(folder)) ? folder + "/" + uriString : uriString;
                    task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(filename)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.getTrackInfoTask = null;
                    this.trackInfoItem = null;
                    if (this.handler != null) {
                        this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showTrackInfo(target, StreamInfo.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Any other track is queried by URL.
            UrlInfoTask task = new UrlInfoTask(listener);
            this.getTrackInfoTask = task;
            task.execute(new String[]{target.uri});
        }
    }

    /**
     * Returning from the write-settings screen: if writing is now allowed, a pending request goes
     * on to the storage step; if not, it is dropped. The result code is not used, since
     * canWriteSettings is checked directly.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingPermissionType != -1 && this.pendingItemId != -1) {
                    this.requestSetRingtonePermission(this.pendingPermissionType, this.pendingItemId);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE; when no manager
     * is returned, it still counts as a phone.
     */
    private boolean isPhoneDevice() {
        boolean phoneDevice = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            phoneDevice = false;
        }
        return phoneDevice;
    }

    /**
     * type must be TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM of RingtoneManager, the values
     * getRingtoneTypeLabel accepts. The track is checked before SetRingtoneService is started: it
     * must exist, not be a live stream, and be on a phone if it is a ringtone.
     */
    private void setRingtone(int itemIndex, int type) {
        // Checks in order: external storage mounted, playlist present, valid item, not a live
        // stream, and phone hardware for a ringtone. The first failure shows its own toast and no
        // service is started.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem target = null;
                if (this.playlist.isValidIndex(itemIndex)) {
                    target = this.playlist.getItem(itemIndex);
                }
                if (target == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (target.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else if (!this.isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder that locates the
                        // file, and the RingtoneManager type.
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("id.pritafen.lagusedihlengkap.SetRingtoneService.AUDIO_ITEM", target);
                        serviceIntent.putExtra("id.pritafen.lagusedihlengkap.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        serviceIntent.putExtra("id.pritafen.lagusedihlengkap.SetRingtoneService.RINGTONE_TYPE", type);
                        this.startService(serviceIntent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeLabel(int type) {
        String label;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = this.getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = this.getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = this.getString(R.string.alarm_sound);
                break;

            default:
                // Only these three are valid. The permission flow maps its codes 1, 2 and 3 onto
                // these.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (album, artist, year)" from the fields present, adds the URI for web links,
     * and uses the URI alone when there is no title. Example: title "Song", empty album, artist
     * "Band", year "1999" gives "Song (Band, 1999)". The result is wrapped in the listening_to
     * string.
     */
    private String describeTrack(final AudioItem track) {
        String describeTrack = "";
        if (track != null) {
            String trackTitle = track.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean gotAlbum = (album != null && album.length() > 0) ? true : false;
                boolean gotArtist = (artist != null && artist.length() > 0) ? true : false;
                boolean gotYear = (year != null && year.length() > 0) ? true : false;
                if (gotAlbum || gotArtist || gotYear) {
                    trackTitle += " (";
                    if (gotAlbum) {
                        trackTitle += album;
                        if (gotArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (gotYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (gotArtist) {
                        trackTitle += artist;
                        if (gotYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (gotYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                if (track.isWebLink()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += track.uri;
                }
            } else {
                trackTitle = "";
                if (track.uri != null && track.uri.length() > 0) {
                    trackTitle = track.uri;
                }
            }

            describeTrack = trackTitle;
        }

        return getString(R.string.listening_to, describeTrack);
    }

    /**
     * Play hands the service our playlist and its current index (0 without a playlist). Previous
     * and next go through the service when it plays our playlist; otherwise they move our own
     * index and redraw the list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // -1 from getCurrentIndex is passed on unchanged when nothing is selected yet.
                    playIntent.putExtra("id.pritafen.lagusedihlengkap.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);
                    this.startService(playIntent);

                    Audio496787.getEventKey();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (this.isPlayingPlaylist()) {
                    Intent intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                } else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {

                // Each tap moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, with a toast for the new mode.
                switch (this.getRepeatMode()) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Before the menu exists, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the animation.
     */
    private void animateRefresh() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
        } else {
            this.startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    /**
     * If the service is missing or plays another playlist, the controls are reset to the no-track
     * state. Otherwise the bar's max, position, labels and buttons come from the service, the
     * progress loop starts when it is playing, and a listener sends user drags to the service.
     */
    private void updatePlayerUi() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            boolean doNotDisplay = this.audioService == null || !this.isPlayingPlaylist();
            if (doNotDisplay) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setStatusText(this.getString(R.string.no_track));
                this.stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {

                this.seekBar.setEnabled(true);
                if (this.audioService.hasCurrentTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());

                    // The status is taken from the service when the title view was dropped, no
                    // status is stored, or the no-track text is showing; otherwise the current
                    // text, such as an error message, stays.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setStatusText(this.audioService.getNowPlayingText());
                    }
                    int currentPosition = this.audioService.getCurrentPosition();
                    if (currentPosition != -1) {
                        this.seekBar.setProgress(currentPosition);
                        String formattedTime = TimeFormatter.format(currentPosition);
                        this.setCurrentTime(formattedTime);
                    } else {
                        this.seekBar.setProgress(0);
                        this.setCurrentTime("0:00");
                    }

                    // format total time
                    int totalTime = this.audioService.getDuration();
                    if (totalTime != -1) {
                        String formattedTime = TimeFormatter.format(totalTime);
                        this.setTotalTime(formattedTime);
                    } else {
                        this.setTotalTime("0:00");
                    }
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only changes made by the user move playback, and only while the service plays
                // our playlist; the label follows the drag in either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            String formattedTime = TimeFormatter.format(progress);

                            setCurrentTime(formattedTime);
                        }
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());

            }
        }
    }

    /**
     * Does nothing until the time label has been found; otherwise it stops the timer and leaves
     * the label visible.
     */
    private void stopBlinking() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinkTimer() {
        if (this.blinkTimer != null) {
            this.blinkTimer.start();
        }
    }

    /**
     * The cache pass needs both the playlist and the bound cache service, so whichever arrives
     * last starts it. A pass still running is cancelled first.
     */
    private void startPlaylistCacheTask() {
        if (this.playlist != null && this.audioCacheService != null) {
            if (this.playlistCacheTask != null) {
                this.playlistCacheTask.cancel(true);
            }
            this.playlistCacheTask = new PlaylistCacheTask();
            this.playlistCacheTask.activity = this;
            this.playlistCacheTask.execute();
        }
    }

    /**
     * maxAge is in milliseconds; 0 is passed while track info is being restored.
     * PlaylistManagerReceiver handles the answer: PLAYLIST_LOADED installs the list and
     * PLAYLIST_NOT_LOADED falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        final Intent getPlaylistIntent = new Intent("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.action.LOAD", null, this, Audio496787_PlaylistManager.class);
        getPlaylistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILENAME", "Audio496787_playlist.json");
        getPlaylistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(getPlaylistIntent);
    }

    /**
     * The playlist goes to the manager through its static setter before the SAVE intent starts, so
     * the service finds it there.
     */
    private void savePlaylist() {
        final Intent savePlaylistIntent = new Intent("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.action.SAVE", null, this, Audio496787_PlaylistManager.class);
        savePlaylistIntent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILENAME", "Audio496787_playlist.json");
        Audio496787_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(savePlaylistIntent);
    }

    /**
     * Pause is shown only while the service is playing our playlist; otherwise play is shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {

        boolean isPlayingThisPlaylist = false;
        if (isPlaying) {
            isPlayingThisPlaylist = this.isPlayingPlaylist();
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlayingThisPlaylist) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlayingThisPlaylist) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current image and tints it primary; other modes reset the image and tint
     * it secondary.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one image; ALL_TRACKS uses the plain repeat image in primary; OFF
     * and anything else use it in secondary.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {

            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String formattedTime) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(formattedTime);
        }
    }

    private void setCurrentTime(String formattedTime) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(formattedTime);
        }
    }

    /**
     * The text is stored even if the view cannot be found, so it can still be saved and compared.
     */
    private void setStatusText(String message) {
        this.statusText = message;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(message);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name, and a file that exists at the
     * path the service gives for it.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * With stream info, the title gets the song title after a blank line, and the stream block
     * lists status, current and unique listeners, peak, maximum and bitrate one per line. Without
     * it, only the plain title is set. Artist, album and year are emptied here, so onPrepareDialog
     * hides those sections.
     */
    private void fillTrackInfo(AudioItem track, StreamInfo info) {
        if (info != null && info != StreamInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            trackInfoShoutcast = getString((info.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Looks the bar up if needed and sets it and the time label back to zero.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newVersion) {
        if (audioService != null && newVersion != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service holds our own object, only the player state is copied. A
                // different object that is a different playlist ends the call without changes.
                // Otherwise the service's index is kept if it still points at the service's
                // current item; if not, that item is looked up in the new list, first as an item
                // and then by URI. An index that is not valid in the new list is not applied.
                Playlist.prepareComparison();
                if (!servicePlaylist.isSameObject(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newVersion)) {
                        return;
                    }
                    int current = servicePlaylist.getCurrentIndex();
                    if (current == -1 || !AudioItem.isSame(servicePlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            current = newVersion.indexOf(currentItem);
                            if (current == -1) {
                                current = newVersion.indexOfUri(currentItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }
                    if (newVersion.isValidIndex(current)) {
                        newVersion.setCurrentIndex(current);
                    }
                }
                newVersion.playerState = audioService.getState();
            }
            audioService.setPlaylist(newVersion);
            audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that reconciles the cache service's records with the files on disk and with
     * playback, returning whether any record changed; onPostExecute redraws the list only for a
     * pass that was not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio496787 activity;

        @Override
        protected final void onPostExecute(Object param) {
            Boolean changed = (Boolean) param;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;

            if (playlist != null && this.activity.audioCacheService != null) {
                // Both network rules are read once for the whole pass.
                boolean cacheUsable = NetworkUtils.isCachingAllowed();
                boolean downloadAllowed = NetworkUtils.isAutoDownloadAllowed();

                if (this.activity.audioService != null) {
                    final boolean playingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another list, the comparison item is
                    // AudioItem.empty() rather than the service's current item.
                    final AudioItem playingItem = playingPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            final boolean itemIsPlaying = item.isSameAs(playingItem);
                            // A tracked item marked cached loses the flag when caching is not
                            // allowed or its file is gone. A DOWNLOADED item gains the flag if its
                            // file is usable; otherwise its status goes back to NONE.
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setCacheFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items start downloading only when auto-download is
                                // allowed and the track is downloadable and not live. Items left
                                // as PLAYING or STREAMING that are not the playing item become
                                // STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingPlaylist || !itemIsPlaying)) {
                                    this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // mark the playing item with its current playback status
                            if (playingPlaylist && itemIsPlaying) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the service, only the cached flags are reconciled with the files;
                    // playback statuses stay as they are.
                    final int count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !this.isCancelled(); ++i) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (this.activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.cached) {
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCacheFlag(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        this.activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * used to respond to state and position messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Messages are ignored unless the service is playing our playlist.
         */
        @Override
        public void onReceive(Context contextOfReceiver, Intent intent) {
            String action = intent.getAction();

            // ignore messages about a playlist other than ours
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("id.pritafen.lagusedihlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.STATE");
                intent.getIntExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlayerState constant; a missing or
                // unknown value throws.
                switch (AudioService.PlayerState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // On stop, the bar and time are reset and any status other than the no-track
                    // text is blanked.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinkTimer();
                        break;

                    default:
                        break;
                }
                // The list is redrawn after every state change so rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("id.pritafen.lagusedihlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("id.pritafen.lagusedihlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String formattedTime = TimeFormatter.format(seekPosition);
                    setCurrentTime(formattedTime);
                }
            } else if ("id.pritafen.lagusedihlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no-track string. While the service is stopped, a status
                // other than that string is blanked instead of replaced.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setStatusText(nowPlaying);
            } else if ("id.pritafen.lagusedihlengkap.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("id.pritafen.lagusedihlengkap.broadcast.ERROR".equals(action)) {
                String errorString = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.ERROR_MESSAGE");
                if (errorString != null) {
                    setStatusText(errorString);
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced: true when the service is bound and has
                // no playlist, or one equal to our old list, so the new version is handed to the
                // service further down.
                boolean changeList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist newVersion = Audio496787_PlaylistManager.getCurrentPlaylist();
                if (newVersion != null) {
                    // The new list replaces ours but keeps the stored repeat and shuffle modes,
                    // then is synced to the service, shown, and saved again. The UI is refreshed,
                    // and the paused time blinks if the service is paused on it.
                    playlist = newVersion;
                    // repeat and shuffle modes are not taken from the persisted playlist
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    savePlaylist();
                    if (changeList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlayerUi();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
                        startBlinkTimer();
                    }
                }
            } else if ("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no saved playlist could be loaded, the list is expanded from the resource
                // arrays instead.
                expandPlaylist();
            } else if ("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same installation as for a loaded list, without saving here, since
                // expandPlaylist already asked the manager to save after expanding; the refresh
                // animation stops in every case.
                boolean changeList = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode existingRepeatMode = getRepeatMode();
                Playlist.ShuffleMode existingShuffleMode = getShuffleMode();
                Playlist newVersion = Audio496787_PlaylistManager.getCurrentPlaylist();
                if (newVersion != null) {
                    playlist = newVersion;
                    // repeat and shuffle modes are not taken from the persisted playlist
                    playlist.repeatMode = existingRepeatMode;
                    playlist.shuffleMode = existingShuffleMode;
                    syncServicePlaylist(playlist);
                    setupAdapter();
                    updateModeIcons();
                    if (changeList) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("id.pritafen.lagusedihlengkap.Audio496787.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf needs the STATUS extra to name a PlaylistStatus constant; only an
                    // expansion error changes the UI, by stopping the refresh animation.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contextOfReceiver, Intent intent) {

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context contextOfReceiver, Intent intent) {
            String action = intent.getAction();
            if ("id.pritafen.lagusedihlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("id.pritafen.lagusedihlengkap.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

}
