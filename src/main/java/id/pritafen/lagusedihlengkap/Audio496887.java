package id.pritafen.lagusedihlengkap;

import android.Manifest;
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

public class Audio496887 extends AndromoActivity implements PlaylistAdapter.TrackSelectListener, PlaylistAdapter.TrackContextListener, View.OnClickListener {

    private static boolean debugFlag = true;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate resolves it once through
     * AppUtils, and both share paths use it for the fallback message that names the app.
     */
    int appNameResId = -1;
    /**
     * Request code of a sound-setting action that waits on a permission: 1 for ringtone, 2 for
     * notification sound, 3 for alarm sound, or -1 when none is pending. It is set together with
     * pendingPermissionTrack and carried through the settings screen and permission dialogs. Every
     * exit path resets both fields to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index of the track that the pending sound-setting action applies to, or -1. It is
     * read when the permission result arrives.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and reused for each later shuffle or repeat message.
     */
    private Toast toast = null;

    /**
     * Taken from the binder when audioServiceConnection connects, and cleared in onDestroy. Almost
     * every UI path checks it for null, because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private Playlist playlist;

    /**
     * Set when the cache service connects and cleared in onStop. Context actions that find it null
     * fall back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;
    private PlaybackServiceState serviceState;

    /**
     * applyColors overwrites this from the toolbar theme or the swatch callback. It tints play,
     * pause, prev, next, the title and both time labels, plus the shuffle and repeat indicators
     * while those are active.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. applyColors derives it
     * from primaryColor through the toolbar theme, or copies primaryColor when there is no theme.
     */
    private int secondaryColor = -536870913;

    /**
     * Background color of the music controls, stored only when onToolbarSwatchReady receives a
     * value other than -1.
     */
    private int swatchColor;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called and cleared in onStop. Together with serviceBound it
     * keeps onStart from binding twice and lets onStop unbind a connection that has not arrived
     * yet.
     */
    private boolean bindingPending = false;

    /**
     * These flags gate which track context menu items are added and which are acted on. They are
     * never changed in this class, so every item they guard is enabled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;

    /**
     * Shared by all instances. It answers isParentReachable for the "material" parent lookup.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The last text passed to setTrackTitle. It is saved across recreation, and several paths
     * compare it to R.string.no_track to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    private TextView titleView;
    private SeekBar seekBar;

    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Flipped on each blink tick. It decides whether the next tick shows or hides the current time
     * label.
     */
    private boolean blinkState = false;

    /**
     * Created while the activity is constructed, so it posts to the main thread. Track info
     * callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display, read once in onCreate. It stays -1 if no display is
     * returned.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1. It is consumed and
     * reset to -1 by whichever runs first once both the playlist and the service exist: the
     * service connection or refreshAdapter.
     */
    private int autoPlayTrack = -1;

    /**
     * True only for a fresh launch that did not come from the notification. It requests that track
     * 0 be played once the playlist and the service are both available, and it is cleared after
     * one attempt.
     */
    private boolean autoPlayOnStart;

    /**
     * True when the track arrays describe a list that Audio496887_PlaylistManager must load or
     * expand, rather than a fixed list built in place. It is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set when the framework retains state for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item. It exists only when needRefreshAction was true while the menu was
     * built.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh spinner that was requested before the menu existed. onCreateOptionsMenu
     * starts the spinner when it sees this flag, and the flag is saved so a recreated activity
     * starts it again.
     */
    private boolean startProgressWhenReady;

    /**
     * Looked up lazily and cached, because updatePlayPauseButtons can run before or after onCreate
     * has found the buttons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The binder is cast to ServiceBinder and its weak-style reference is read. The later
            // null checks on audioService cover a get() that returns nothing.
            audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
            serviceBound = true;

            // The seek bar, times and title are refreshed first, so that the paused check below
            // sees the service's current state.
            updatePlaybackUi();
            // When the service is already paused on this list, the current time starts blinking at
            // once instead of waiting for the next STATE_CHANGED broadcast.
            if((audioService != null) && isPlayingCurrentPlaylist()) {
                if(audioService.getState() == AudioService.PlayerState.Paused) {
                    if(blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            if((playlist != null) && (audioService != null)) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no list or an empty one, it is handed this activity's list
                // without starting playback, so prev and next can work against it.
                if((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if(playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track requested by the launch intent wins over plain auto-play, and both flags
                // are cleared so the request runs only once.
                if(autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if(autoPlayOnStart) {
                    // A service playing or paused on this same list is left alone.
                    if(audioService.isStopped() || !playlist.isSamePlaylist(servicePlaylist)) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // The indicators are updated last, after the playlist field may have been replaced by
            // the service's instance.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared. The audioService reference is kept until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName component, IBinder binder) {
            // The cache service is reached through the same ServiceBinder indirection as the audio
            // service.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
            cacheServiceBound = true;
            // Selects the shared cache data file first and then merges this activity's own cache
            // file. The status pass only starts after both calls.
            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.mergeCacheFile("Audio496887_cache.dat");
            // This pass runs only if the playlist has also arrived. Otherwise refreshAdapter
            // starts it later.
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Cleared together with the bound flag when the cache service goes away.
            serviceState = null;
        }
    };

    private boolean cacheServiceBound;
    /**
     * True from the moment dialog 2 is shown until OK or cancel is pressed. It is saved so a
     * recreated activity refills the dialog, and it forces a zero age limit when the playlist is
     * reloaded.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager localBroadcastManager;
    private CacheStatusTask cacheStatusTask;

    /**
     * These six strings are the contents of the track info dialog. fillTrackInfo fills them,
     * onSaveInstanceState writes them and onCreate restores them.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog. onSaveInstanceState records it and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while the progress dialog is shown. It is saved as a
     * parcelable so the fetch restarts after recreation, and it is cleared when the fetch ends or
     * is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background task fetching track info. Cancelling the progress dialog or destroying the
     * activity cancels it.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose info fetch returned null. That stream is not fetched
     * again; it shows empty info instead. The field is saved across recreation and is volatile so
     * a write from a callback is seen by other threads.
     */
    volatile String lastBadHtml;

    /**
     * Run by the timer while playback of this list is paused. Each tick toggles the visibility of
     * the current time label, so the label blinks.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(currentTimeView != null) {
                if(blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Copies the service's position into the seek bar and time label. It reposts itself every 1000
     * ms only while the service reports playing, so the loop ends on its own after a pause or stop
     * and is restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if(audioService != null) {
                if(seekBar != null) {
                    final int pos = audioService.getCurrentPosition();
                    // A position of -1 from the service is shown as 0:00.
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    @Override
    protected boolean isDetailActivity() {
        // Tells the base class that this screen is a list, not a detail screen.
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens that can act as this activity's parent, read from a resource
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496887_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first; it calls setContentView, so the views looked up below
        // exist.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio496887_activity_title);

        // The playback controls are inflated from a ViewStub. The stub is hidden if inflation
        // yields nothing.
        final ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id that the inflated root has in its own layout, so later lookups by
            // that id still find it.
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if(inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if(prev != null) {
            prev.setOnClickListener(this);
        }

        final ImageButton next = (ImageButton)findViewById(R.id.next);
        if(next != null) {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setOnClickListener(this);
        }

        // The recycler view is used without a null check, so the audio_main layout must contain
        // it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if(appNameResId == -1) {
            appNameResId = AppUtils.getAppNameResId(this);
        }

        boolean wasShowingTrackInfo = false;
        boolean wasGettingTrackInfo = false;
        // On recreation, the dialog state, the track info fields, the title text and the refresh
        // flags are restored before the playlist is requested.
        if(savedInstanceState != null) {
            showingTrackInfo = wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingItem != null) {
                wasGettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if(statusText != null) {
                // The saved title is shown at once, before the service connects.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        boolean fromNotification = false;

        if(intent != null) {
            // A restored activity has used its requested track already.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from a launcher intent gives true; a launch from the
        // notification or any restored instance gives false, which leaves the service's current
        // playback untouched.
        autoPlayOnStart = (savedInstanceState == null) && !fromNotification;

        // While the manager is already loading or expanding, no new request is sent. Its broadcast
        // will deliver the list, and only the spinner is restored here.
        if(!Audio496887_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496887_track_types, R.array.Audio496887_track_files);
            if(playlistExpandable) {
                // Expandable lists get a refresh action. The list itself arrives later through a
                // PLAYLIST_LOADED broadcast, or through PLAYLIST_NOT_LOADED, which starts an
                // expansion.
                needRefreshAction = true;
                // The age limit is one day. 0 is passed when the info dialog
                // was showing or being fetched before recreation.
                loadPlaylist((!showingTrackInfo && !wasShowingTrackInfo && !wasGettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed list is built synchronously from the resource arrays. It takes the
                // shuffle and repeat modes saved in preferences and uses the same playlist id as
                // the expanded list.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio496887/playlist_1";
                final Playlist.PlaylistExpander tracks = expander.addTracks(this, R.array.Audio496887_track_files, R.array.Audio496887_track_titles, R.array.Audio496887_track_descriptions, R.array.Audio496887_track_types);
                tracks.updateMode = Playlist.UpdateMode.AUTOMATIC;
                tracks.shuffleMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = getClass().getName();
                playlist = tracks.build();
                // The service is usually not bound yet, so any auto-play requested here waits for
                // onServiceConnected.
                refreshAdapter();
            }
        } else {
            if(savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio496887_track_types, R.array.Audio496887_track_files);
                // A fresh instance decides whether the refresh action is needed. A restored one
                // keeps its saved flags.
                needRefreshAction = playlistExpandable;
            }
            if(Audio496887_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Hardware volume keys then adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyColors to take the color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Applies the toolbar content colors to the playback controls.
     *
     * @param toolbarColor the color to use, or -1 to take it from the toolbar theme.
     */
    private void applyColors(int toolbarColor) {
        // With -1 the content color comes from the themed toolbar context. If the theme attribute
        // is missing, the previous primaryColor stays.
        if(toolbarColor == -1) {
            final int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if(theme != 0) {
                primaryColor = ThemeUtils.getContentColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            primaryColor = toolbarColor;
        }
        // The secondary color defaults to the primary one and is replaced only when a toolbar
        // theme is found.
        secondaryColor = primaryColor;

        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if(theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryContentColor(ThemeUtils.getThemedContext(this, theme), primaryColor);
        }

        final ImageView playImg = (ImageView)findViewById(R.id.play);
        if(playImg != null) {
            playImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseImg = (ImageView)findViewById(R.id.pause);
        if(pauseImg != null) {
            pauseImg.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if(trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        final TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if(timeCurrent != null) {
            timeCurrent.setTextColor(primaryColor);
        }

        final ImageView prev = (ImageView)findViewById(R.id.prev);
        if(prev != null) {
            prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView)findViewById(R.id.next);
        if(next != null) {
            next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffle != null) {
            shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeat != null) {
            repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if(timeTotal != null) {
            timeTotal.setTextColor(primaryColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarColor) {
        // -1 means no swatch; the background stays as it was and only the control tints are
        // reapplied.
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if(musicControls != null) {
                musicControls.setBackgroundColor(this.swatchColor);
            }
        }

        applyColors(toolbarColor);
    }

    private static String getEventName() {
        // Example: "Audio".toLowerCase() is "audio", so this returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is re-read on each start because the preference may change while the
        // activity is stopped.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding only when neither bound nor pending keeps repeated onStart calls from creating
        // extra connections. BIND_AUTO_CREATE creates the service if it is not already running.
        if(!serviceBound && !bindingPending) {
            bindingPending = true;
            final Intent intent = new Intent("id.pritafen.lagusedihlengkap.audio.action.START", null, this, AudioService.class);
            intent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound without a pending flag. A second onStart before it connects
        // would bind again.
        if(!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), audioCacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only if onStop has cleared it, so a start never registers a
        // receiver twice.
        if(audioServiceReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("id.pritafen.lagusedihlengkap.broadcast.STATE_CHANGED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.POSITION_CHANGED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.TRACK_CHANGED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, iFilter);
            }
        }

        if(ringtoneReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("id.pritafen.lagusedihlengkap.SetRingtoneService.RINGTONE_SET");
            iFilter.addAction("id.pritafen.lagusedihlengkap.SetRingtoneService.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, iFilter);
            }
        }

        if(playlistReceiver == null) {
            final IntentFilter iFilter = new IntentFilter("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_LOADED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_SAVED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            iFilter.addAction("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.ERROR");
            iFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, iFilter);
            }
        }

        // Refreshes the panel from whatever service is bound. Before the bind completes this shows
        // the "no track" state.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. A manager status of EXPANDED triggers a new
        // expansion; SAVED triggers a load that accepts data up to one day old.
        if(playlistExpandable) {
            // The ad and the list are refreshed only when returning to an expandable list.
            AdHelper.refresh();

            final PlaylistStatus status = Audio496887_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        super.onPause();
        // Saves the scroll position and player state on every pause, including configuration
        // changes.
        saveListState();
        // Cleared on every pause. It was set by onRetainCustomNonConfigurationInstance, which runs
        // later in a configuration change.
        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is already saving or expanding; an expansion saves by itself
        // because expandPlaylist asks for SAVE_AFTER_EXPANDING.
        if(playlistExpandable && !Audio496887_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The background cache pass reads fields that the unbinding below clears, so it is
        // cancelled first.
        if(cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // Unbinds even when the connection never arrived, because bindService was still called for
        // it.
        if(serviceBound || bindingPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindingPending = false;
        }
        if(cacheServiceBound) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            audioCacheService = null;
            serviceState = null;
        }

        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if(playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // These view references are dropped so the next updatePlaybackUi looks them up again. A
        // null titleView also lets it rewrite the title.
        titleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears startProgressWhenReady, so a stopped activity
        // does not restart it.
        hideRefreshing();
    }

    @Override
    public void onDestroy() {
        // An info fetch still running is cancelled so it cannot call back into a destroyed
        // activity.
        if(pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        if(blinkTimer != null) {
            blinkTimer.stop();
        }

        // The service reference is released only here, not in onStop.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the current pause is part of a configuration change.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is in progress; onCreate restarts the fetch from
        // it.
        if(pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing;
        // otherwise the last stored value is not written.
        if(showingTrackInfo) {
            if(trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // The manager receives an EXPAND action. The current playlist slot is first filled with an
        // empty expander carrying the id, modes and owning activity, so the expansion result keeps
        // these settings.
        Intent intent = new Intent("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496887_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio496887/playlist_1";
        expander.updateMode = Playlist.UpdateMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio496887_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets resource ids rather than the array contents, plus the file it saves the
        // expanded list to once expansion finishes.
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496887_track_files);
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496887_track_titles);
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496887_track_descriptions);
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496887_track_types);
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILENAME", "Audio496887_playlist.json");
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // Shows the spinner, or defers it until the menu exists. A PLAYLIST_EXPANDED broadcast or
        // an ERROR_EXPANDING status hides it.
        showRefreshing();
    }

    /**
     * The cache status pass needs both the playlist and the bound cache service, so whichever
     * arrives last starts it. A pass still running is cancelled first.
     */
    private void startCacheStatusTask() {
        if((playlist != null) && (audioCacheService != null)) {
            if(cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            // The task reads playlist and service fields straight from this activity while it runs
            // on a background thread.
            cacheStatusTask.activity = this;
            cacheStatusTask.execute();
        }
    }

    /**
     * Sets up or updates the list adapter and starts any pending auto-play.
     */
    private void refreshAdapter() {
        if(recyclerView == null) {
            return;
        }

        // The adapter is created once. Later calls only swap its playlist, so the list keeps its
        // view state.
        if(recyclerView.getAdapter() == null) {
            final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio496887);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // The saved scroll position and the cache status pass both need the list that was just
        // set.
        restoreListPosition();
        startCacheStatusTask();
        if((playlist != null) && (audioService != null)) {
            // Example: with autoPlayTrack 3 and the service paused on another playlist, track 3
            // plays. If the service is paused on this same list or playing anything, nothing
            // starts, and the request is still consumed.
            if(autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayOnStart = false;
            } else if(autoPlayOnStart) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayOnStart = false;
            }
        }
    }

    @Override
    public final void onTrackSelected(int index) {
        // Negative indices, such as RecyclerView.NO_POSITION, are ignored.
        if(index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Plays the track at the given index.
     * @param index index of target track.
     */
    private void playTrack(int index) {
        if(playlist != null) {
            // The local current index is moved first, so the row highlight follows even if the
            // service is not yet bound.
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is read through the adapter. An index the adapter cannot resolve leaves the
        // service untouched.
        final AudioItem audioItem = (adapter != null) ? adapter.getItem(index) : null;
        if(audioItem != null) {
            if(audioService != null) {

                // The service receives this activity's list with playback starting from the
                // beginning and auto-play off. The play intent then names the track by index in
                // that list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);

                final Intent intent = new Intent(audioService.getPlayAction(), null, Audio496887.this, audioService.getClass());
                intent.putExtra("id.pritafen.lagusedihlengkap.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view lets updatePlaybackUi replace the title with the
                // new track's text.
                titleView = null;
                // Binding with the same intent covers a play request made while the connection was
                // lost.
                if(!serviceBound) {
                    bindingPending = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private SharedPreferences getActivityPreferences() {
        // A named preferences file that holds the shuffle and repeat modes. It is separate from
        // the activity's own getPreferences file, which stores the list position.
        return getSharedPreferences("id.pritafen.lagusedihlengkap.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode the new repeat mode.
     * @param toastMsg the toast message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMsg) {
        // The mode is applied to the service, to this list, to the indicator and to preferences,
        // in that order. commit writes synchronously, so the next getRepeatMode call reads it
        // back.
        if(audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if(playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        final SharedPreferences preferences = getActivityPreferences();
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Sets the playlist mode on this list and the service's list, shuffling them
     * when the mode is {@link Playlist.ShuffleMode#SHUFFLE}.
     *
     * @param mode the new playlist mode.
     * @param toastMsg the toast message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastMsg) {
        // The local list is reshuffled each time SHUFFLE is chosen, even if it was already
        // shuffled.
        if(playlist != null) {
            playlist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if(audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE) {
                // Example: after onServiceConnected adopts the service's list, both fields point
                // at one object that has just been shuffled. hasSameOrder is then true, so the
                // service list is not shuffled a second time.
                if((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        final SharedPreferences preferences = getActivityPreferences();
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // Stored synchronously so that getPlaylistMode, which reads preferences first,
                // sees the new mode at once.
                editor.commit();
            }
        }

        if((toastMsg != null) && (toastMsg.length() > 0)) {
            showToast(toastMsg);
        }
    }

    /**
     * Gets the current repeat mode.
     *
     * @return the repeat mode.
     */
    Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. loadSavedRepeatMode supplies OFF as its default, so the
        // playlist and service fallbacks are reached only when no preferences object is returned.
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.repeatMode;
            } else if(audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Gets the current playlist mode.
     *
     * @return the playlist mode.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        // Same order as getRepeatMode: preferences, then this list, then the service, then
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = loadSavedPlaylistMode();
        if(mode == null) {
            if(playlist != null) {
                mode = playlist.shuffleMode;
            } else if(audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Loads the saved repeat mode.
     *
     * @return the repeat mode value, or {@code null}.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences preferences = getActivityPreferences();
        if(preferences != null) {
            final String modeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // RepeatMode constant.
            mode = Playlist.RepeatMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Loads the saved playlist mode.
     *
     * @return the playlist mode, or {@code null}.
     */
    private Playlist.ShuffleMode loadSavedPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences preferences = getActivityPreferences();
        if(preferences != null) {
            final String modeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            // valueOf throws IllegalArgumentException if the stored text is not the name of a
            // ShuffleMode constant.
            mode = Playlist.ShuffleMode.valueOf(modeStr);
        }
        return mode;
    }

    /**
     * Restores the list's last navigation position.
     */
    private void restoreListPosition() {
        // Reads the per-activity preferences written by saveListState. It defaults to the top row,
        // 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            final int firstVisiblePosition = preferences.getInt("listIndex", 0);
            if(layoutManager != null) {
                // Scrolls so that the saved first visible row is on screen again.
                layoutManager.scrollToPosition(firstVisiblePosition);
            }
        }
    }

    /**
     * Saves the list's current navigation position.
     */
    private void saveListState() {
        if(layoutManager != null) {
            // NO_POSITION, returned when no row is fully visible, is saved as 0.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }

            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if(preferences != null) {

                final SharedPreferences.Editor editor = preferences.edit();
                if(editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    if(playlist != null) {
                        // The player state and current index of the list are stored next to the
                        // scroll position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With sharing enabled, share becomes an always-visible toolbar action. Otherwise the item
        // is removed from the menu.
        if(shareOptionEnabled) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if(shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareOption.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for lists that can be refreshed. A spinner requested
        // before the menu existed is started now that the item can be found.
        if(needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady) {
                showRefreshing();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null) {
            final SubMenu shuffleMenu = menuItem.getSubMenu();
            if(shuffleMenu != null) {
                final Playlist.ShuffleMode mode = getPlaylistMode();
                int modeItem;
                // Any mode other than SEQUENTIAL checks the "on" item.
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeItem = R.id.shuffle_mode_off;
                } else {
                    modeItem = R.id.shuffle_mode_on;
                }
                menuItem = shuffleMenu.findItem(modeItem);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null) {
            final SubMenu repeatMenu = menuItem.getSubMenu();
            if(repeatMenu != null) {
                final Playlist.RepeatMode mode = getRepeatMode();
                // The repeat submenu checks the item that matches the current mode; unknown modes
                // fall back to "off".
                int modeItem = R.id.repeat_mode_off;
                switch(mode) {
                    case ONE_TRACK:
                        modeItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        modeItem = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        modeItem = R.id.repeat_mode_off;
                        break;
                }
                menuItem = repeatMenu.findItem(modeItem);
                if(menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved before the expansion replaces the list, so
                // refreshAdapter can restore it.
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;
            case R.id.share:
                String msg = "";
                // Prefers the service's now-playing text, skipping the "no track" placeholder, and
                // appends the URI for web links. Example: title "Song" with a web link gives the
                // listening_to text for "Song", a space, then the URI.
                if((audioService != null) && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        msg = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if((audioItem != null) && audioItem.isWebLink()) {
                        if(msg.length() > 0) {
                            msg += " ";
                        }
                        msg += audioItem.uri;
                    }
                } else if((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    msg = getNowPlayingText(playlist.getCurrentItem());
                }

                // An empty message falls back to the listening_to text with the app name.
                if(msg.length() == 0) {
                    msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                }
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
                startActivity(sendIntent);

                handled = true;
                break;
            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only once a playlist exists. Otherwise they go to the base
                // class.
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.goto_current_track:
                // Shows only the "no current track" message.
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            case R.id.stop: {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
            }
            break;
        }

        if(!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Determine if the current playing list is backing this list.
     *
     * @return {@code true} if playing from this list, {@code false} if not.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The group id of each item encodes the action and the item id carries the track index;
        // onContextItemSelected decodes both. Invalid indices get no items at all.
        if((playlist != null) && playlist.isValidIndex(index)) {
            final AudioItem audioItem = playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                // The track info entry is added only when the item exists.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a phone radio, as reported by hasTelephony.
            if(ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that onCreateTrackContextMenu stored.
        final int index = item.getItemId();
        if(index == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch(item.getGroupId()) {
            case 1: // Ringtone
                if(ringtoneMenuEnabled) {
                    // Writing a system sound needs two grants. Write-settings is checked first
                    // and, if missing, the settings screen is opened; onActivityResult then
                    // continues with the storage request.
                    if(canWriteSettings()) {
                        requestStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;

            case 2: // Notification sound
                if(notificationMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;

            case 3: // Alarm sound
                if(alarmMenuEnabled) {
                    if(canWriteSettings()) {
                        requestStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;

            case 4: // Share
                // Sharing a row uses that track's own now-playing text, not the service's current
                // track.
                if(shareMenuEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if(audioItem != null) {
                            String msg = getNowPlayingText(audioItem);
                            if(msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppUtils.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6: // Get track info
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        // The item is stored before showDialog, because onPrepareDialog for dialog
                        // 3 reads pendingItem to pick and start the fetch task.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11: // Download and play
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    // Live streams and items that cannot be downloaded are skipped.
                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from UniqueIds.
                        // PendingIntents that differ only in extras would otherwise match, and one
                        // track's play request would reuse another's.
                        final int requestCode = UniqueIds.next();

                        final Playlist plist = playlist;
                        final String trackTitle = audioItem.title;

                        // The play intent names the track, the playlist id and the manager's
                        // action prefix. It also carries a PendingIntent that reloads the saved
                        // playlist file, so the service can rebuild the list after the download.
                        final Intent playServiceIntent = new Intent("id.pritafen.lagusedihlengkap.audio.action.PLAY", null, this, AudioService.class);
                        playServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.TRACK_INDEX", index);
                        playServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);
                        if(plist != null) {
                            playServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYLIST_ID", plist.playlistId);
                        }
                        playServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYLIST_MANAGER_PREFIX", Audio496887_PlaylistManager.getActionPrefix());
                        if((trackTitle != null) && !trackTitle.isEmpty()) {
                            playServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.TITLE", trackTitle);
                        }

                        final Intent playlistIntent = Audio496887_PlaylistManager.createLoadIntent(this, "Audio496887_playlist.json");
                        playServiceIntent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), playlistIntent, 0));

                        final PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, 0);
                        if(playIntent != null) {
                            // A bound cache service queues the download with the play intent
                            // directly. Otherwise AudioCacheService is started with DOWNLOAD and
                            // the same intent as the auto-play target.
                            if(audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false, true, playIntent);
                            } else {
                                final Intent downloadIntent = new Intent("id.pritafen.lagusedihlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY_INTENT", playIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            final Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
                break;

            case 12: // Download without playing
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without auto-play, through the bound service when present or
                        // else through a DOWNLOAD intent.
                        if(audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri);
                        } else {
                            final Intent downloadIntent = new Intent("id.pritafen.lagusedihlengkap.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("id.pritafen.lagusedihlengkap.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service. Without it the choice has no effect.
                if((playlist != null) && (audioCacheService != null)) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case 14: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15: // Play
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();

                break;

            case 16: // Pause
                // Pause and stop act only when the chosen row is the current track of the list the
                // service is playing. A request on any other row is ignored.
                if((audioService != null) && (playlist != null)) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 17: // Stop
                if((audioService != null) && (playlist != null)) {
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;

            case 18: // Reset position
                if((audioService != null) && (playlist != null)) {
                    boolean needsUpdate = false;
                    // For the playing track, the player seeks to 0 and the cached resume position
                    // is reset. For any other track, only the cached position is reset. Either way
                    // the rows are redrawn.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(audioCacheService != null) {
                            audioCacheService.setCacheIndex(playlist.getTrackUri(index), 0);
                        }
                        needsUpdate = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setCacheIndex(playlist.getTrackUri(index), 0);
                        needsUpdate = true;
                    }
                    if(needsUpdate) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case 19: // Delete cached file
                // Deletes through the bound cache service, or otherwise through a DELETE intent.
                if(playlist != null) {
                    final AudioItem audioItem = playlist.getItem(index);
                    if(audioItem != null) {
                        if(audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            final Intent deleteIntent = new Intent("id.pritafen.lagusedihlengkap.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("id.pritafen.lagusedihlengkap.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void requestStoragePermission(int requestCode, int index) {
        // The pending request is recorded before any dialog, because the rationale dialog's
        // positive button reads it back as the request code.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, a confirmation dialog comes first. OK requests
            // the permission and cancel or dismiss clears the pending state.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio496887.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // The request code equals the sound type code, so onRequestPermissionsResult can
                // tell which sound to set.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            // With storage already granted, the sound is set at once. Request code 3 maps to
            // TYPE_ALARM, the value getSoundTypeLabel accepts for an alarm. Codes other than 1 to 3
            // only clear the pending state.
            switch(requestCode) {
                case 1: // Ringtone
                    setTrackAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2: // Notification sound
                    setTrackAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3: // Alarm sound
                    setTrackAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    private void showConfirmDialog(String message, final DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener handles OK and Cancel and tells them apart by the which argument.
        // Dismissing the dialog goes to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 set the pending track as the matching sound only if the first result is a
        // grant. The pending state is cleared after every result, including other codes passed to
        // the base class.
        switch (requestCode) {
            case 1: // Ringtone
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // Notification sound
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // Alarm sound
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        // The pending request survives the trip to the system settings screen, where
        // onActivityResult picks it up.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system page where the user lets this package modify system
                        // settings. Request code 50 routes the return to onActivityResult.
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:id.pritafen.lagusedihlengkap"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private boolean canWriteSettings() {
        boolean retValue = true;
        // Before API 23 the system-settings permission is granted at install time, so true is
        // returned.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retValue = Settings.System.canWrite(this);
        }
        return retValue;
    }

    void showTrackInfo(final AudioItem audioItem, final StreamInfo streamInfo) {
        // The pending fields are cleared before posting, so a cancel of the progress dialog
        // arriving later does not cancel a finished task.
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            // Posted through the handler so the dialogs are changed on the main thread, whatever
            // thread the task listener calls from. The progress dialog is removed, the fields are
            // filled, and then the info dialog is shown starting at the top.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(audioItem, streamInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Compares the HTML to the last HTML that had issues retrieving metadata.
     *
     * @param html the HTML to compare
     * @return {@code true} if the HTML is not the same as the last "bad" HTML, {@code false} if it is.
     */
    private boolean isDifferentFromLastHtml(String html) {
        // A null URI counts as not different, so a live stream without a URI is never fetched and
        // shows empty info.
        if ((html == null) || html.equals(lastBadHtml)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2 /*Track Info*/: {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a later recreation does not reopen
                        // the dialog.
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
            case 3 /*Get Track Info*/: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog while a task runs cancels the task and
                        // forgets the item. removeDialog drops the dialog instance, so the next
                        // showDialog(3) builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: { // Track Info
                // The framework may prepare the dialog during restore after it was closed, so it
                // is filled only while flagged as showing.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    return;
                }

                TextView infoText;
                View infoHeader;
                View infoLine;

                // An empty title shows the "no title" string instead of hiding the field.
                infoText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (infoText != null) {
                    if ((infoTitle != null) && (infoTitle.length() > 0)) {
                        infoText.setText(infoTitle);
                    } else {
                        infoText.setText(getString(R.string.track_has_no_title));
                    }
                }

                infoHeader = trackInfoView.findViewById(R.id.artist_heading);
                infoLine = trackInfoView.findViewById(R.id.artist_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each optional section hides its heading, divider and text together when the
                // value is empty. fillTrackInfo sets artist, album and year to empty strings, so
                // after a fetch those three sections are hidden.
                if ((infoArtist != null) && (infoArtist.length() > 0)) {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeader = trackInfoView.findViewById(R.id.album_heading);
                infoLine = trackInfoView.findViewById(R.id.album_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeader = trackInfoView.findViewById(R.id.year_heading);
                infoLine = trackInfoView.findViewById(R.id.year_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((infoYear != null) && (infoYear.length() > 0)) {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                infoHeader = trackInfoView.findViewById(R.id.description_heading);
                infoLine = trackInfoView.findViewById(R.id.description_line);
                infoText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if ((infoDescription != null) && (infoDescription.length() > 0)) {
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(infoDescription);
                        infoText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out its text.
                        // It happens only when a description is shown.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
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
                    if (infoHeader != null) {
                        infoHeader.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                }

                break;
            }
            case 3 /* Get Track Info*/: {
                final AudioItem audioItem = pendingItem;
                if (audioItem != null) {
                    // Live streams use a stream info task unless their URI was the last one to
                    // fail. In that case empty info is shown at once.
                    if (audioItem.type.isLiveStream()) {
                        if (isDifferentFromLastHtml(audioItem.uri)) {
                            pendingItem = audioItem;
                            final StreamInfoTask streamTask = new StreamInfoTask(new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfo(StreamInfo streamInfo) {
                                    // A null result records this URI as failing, so the next
                                    // request for it skips the network and shows empty info.
                                    if (streamInfo == null) {
                                        lastBadHtml = audioItem.uri;
                                        showTrackInfo(audioItem, StreamInfo.empty());
                                    } else {
                                        showTrackInfo(audioItem, streamInfo);
                                    }
                                }
                            });
                            pendingTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            return;
                        }
                        showTrackInfo(audioItem, StreamInfo.empty());
                        return;
                    }

                    pendingItem = audioItem;
                    final TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfo(StreamInfo streamInfo) {
                            showTrackInfo(audioItem, streamInfo);
                        }
                    };

                    // Packaged assets are read through an asset file descriptor; any other item is
                    // fetched by URL.
                    if (audioItem.isAsset()) {
                        final AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;
                        try {
                            String path = audioItem.uri;
                            // After a rotation the framework prepares this dialog before the
                            // playlist is loaded again.
                            String dataPath = (playlist != null) ? playlist.folder : null;
                            // Example: folder "music" and URI "a.mp3" open "music/a.mp3". A null
                            // or empty folder opens the URI as given.
                            String fullPath = ((dataPath != null) && !"".equals(dataPath)) ? dataPath + "/" + path : path;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                            return;
                        } catch(IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                    }

                    final UrlInfoTask urlTask = new UrlInfoTask(listener);
                    pendingTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                    return;
                }

                // Without a pending item, for example when the saved item was missing, the
                // progress dialog is removed after preparation.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Back from the write-settings screen: if the permission is now granted and a request
            // is pending, the storage step runs. Otherwise the pending request is dropped.
            case 50: {
                if(canWriteSettings()) {
                    if((pendingPermissionRequest != -1) && (pendingPermissionTrack != -1)) {
                        requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist are ignored, so this screen only mirrors playback
            // of its own list.
            if(!isPlayingCurrentPlaylist()) {
                return;
            }
            if("id.pritafen.lagusedihlengkap.broadcast.STATE_CHANGED".equals(action)) {
                String sState = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.STATE");
                intent.getIntExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to name a PlayerState constant.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(sState);
                switch(state) {
                    case Stopped: {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // here.
                        if(seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless it already shows the "no track"
                        // placeholder.
                        if(statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;
                    }
                    case Preparing: {
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // While preparing, the pause button shows and the position resets to 0:00.
                        updatePlayPauseButtons(true); // show pause button
                        stopBlinking();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the one-second progress loop that stopped at
                        // the last pause.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Pausing starts the blinking of the current time, and stopBlinking ends
                        // it on stop, prepare or play.
                        if(blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows so their per-track state indicators follow
                // the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if("id.pritafen.lagusedihlengkap.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    // Seeks done by the service move the bar and the time label at once, without
                    // waiting for the progress loop.
                    int seekPosition = intent.getIntExtra("id.pritafen.lagusedihlengkap.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if("id.pritafen.lagusedihlengkap.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.NOW_PLAYING_TEXT");
                // Empty text shows the "no track" string. A stopped service with a real title
                // pending shows a blank title instead.
                if((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if(audioService != null) {
                    AudioService.PlayerState state = audioService.getState();
                    if ((state == AudioService.PlayerState.Stopped) && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if("id.pritafen.lagusedihlengkap.broadcast.TRACK_CHANGED".equals(action)) {
            } else if("id.pritafen.lagusedihlengkap.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; the playback controls are left unchanged.
                String msg = intent.getStringExtra("id.pritafen.lagusedihlengkap.extra.ERROR_MESSAGE");
                if(msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    private boolean hasTelephony() {
        // Defaults to true when no TelephonyManager is returned. PHONE_TYPE_NONE hides the
        // ringtone item and makes setTrackAsSound refuse TYPE_RINGTONE.
        boolean retValue = true;
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(telephonyManager != null) {
            retValue = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return retValue;
    }

    /**
     * Set the track item to be used as a ringtone, notification sound, or alarm sound.
     *
     * @param index the index of the track.
     * @param ringtoneType TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM of RingtoneManager.
     */
    private void setTrackAsSound(int index, int ringtoneType) {
        // Checks run in order: external storage, playlist, valid index, live stream, then phone
        // radio for ringtones. Each failure shows a toast naming the cause.
        if(isExternalStorageMounted()) {
            if(playlist != null) {
                AudioItem selectedItem = null;
                if(playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }

                if(selectedItem != null) {
                    if(selectedItem.type.isLiveStream()) {
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
                        toast.show();
                    } else if(!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder used to
                        // resolve packaged files, and the sound type. Its result comes back as a
                        // SetRingtoneReceiver broadcast.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("id.pritafen.lagusedihlengkap.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("id.pritafen.lagusedihlengkap.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("id.pritafen.lagusedihlengkap.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(ringtoneType)), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    private String getSoundTypeLabel(int ringtoneType) {
        String label = "";

        // Only these three are valid; any other type throws IllegalArgumentException. Callers must
        // map request code 3 to TYPE_ALARM first.
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return label;
    }

    /**
     * Checks whether external storage is mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Get the "now playing" text for the item.
     * <p/>
     * Format, given the fields title, album, artist and genre:
     * "TITLE (ALBUM, ARTIST, GENRE)"
     * <p/>
     * Blank fields are omitted. If the title is blank, the item's URI is used instead.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            String title = audioItem.title;
            // Example: title "Song", no album, artist "A", genre "Pop" gives "Song (A, Pop)",
            // which is then placed into the listening_to text. Web links also get their URI
            // appended.
            if((title != null) && (title.length() > 0)) {
                text = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.genre;
                boolean haveAlbum = (album != null) && album.length() > 0;
                boolean haveArtist = (artist != null) && artist.length() > 0;
                boolean haveGenre = (genre != null) && genre.length() > 0;
                if(haveAlbum || haveArtist || haveGenre) {
                    text += " (";
                    if(haveAlbum) {
                        text += album;
                        if(haveArtist) {
                            text += ", " + artist;
                        }
                        if(haveGenre) {
                            text += ", " + genre;
                        }
                    } else if(haveArtist) {
                        text += artist;
                        if(haveGenre) {
                            text += ", " + genre;
                        }
                    } else if(haveGenre) {
                        text += genre;
                    }
                    text += ")";
                }

                if (audioItem.isWebLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                // A missing title falls back to the URI alone. With neither, the listening_to text
                // is formatted around an empty string.
                String urlStr = audioItem.uri;
                if((urlStr != null) && (urlStr.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    @Override
    public void onClick(View v) {
        if(v != null) {
            int viewId = v.getId();
            if(viewId == R.id.play) {
                // Play hands this list to the service and plays its current index, or 0 without a
                // playlist. Pause and stop only send the matching action to the service.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent intent = new Intent(audioService.getPlayAction(), null, Audio496887.this, audioService.getClass());
                    intent.putExtra("id.pritafen.lagusedihlengkap.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("id.pritafen.lagusedihlengkap.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if(viewId == R.id.pause) {
                if(audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio496887.this, audioService.getClass()));
                }
            } else if(viewId == R.id.stop) {
                if(audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio496887.this, audioService.getClass()));
                }
            } else if(viewId == R.id.prev) {
                // When the service plays this list, prev and next go to the service. Otherwise
                // only the local current index moves and the rows are redrawn, and nothing starts
                // playing.
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio496887.this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if(viewId == R.id.next) {
                if(isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio496887.this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.next(Playlist.AdvanceTrigger.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if(viewId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast with
                // the new state.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if(viewId == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
                // toast at each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch(mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Show the loading status in the title bar.
     */
    private void showRefreshing() {
        // Before the menu exists, the request is only recorded. onCreateOptionsMenu expands the
        // item later when it sees startProgressWhenReady.
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Hide the loading status from the title bar.
     */
    private void hideRefreshing() {
        if(refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    private void updatePlaybackUi() {
        // Looked up fresh on each call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null) {
            // The bar is enabled only when the service plays this same list. For any other list
            // the panel shows the idle state.
            if((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if(audioService.hasCurrentTrack()) {
                    // The bar's maximum is the track duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached, nothing is stored, or it
                    // reads "no track". Error text set by a broadcast is otherwise kept.
                    if((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getCurrentPosition();
                    if(pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    if(total != -1) {
                        setTotalTimeText(TimeFormatter.format(total));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // The progress loop runs only while playing. A paused track shows a fixed
                    // position.
                    if(audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only on this list. Programmatic setProgress
                // calls pass fromUser false and are ignored.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: the bar is disabled at 0, both times read 0:00, the title reads "no
                // track", blinking stops and the rows are redrawn.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Send a request to load the local playlist.
     *
     * @param maxAgeMillis the maximum time in milliseconds that can be allowed without
     *                   expanding data source files.
     */
    private void loadPlaylist(long maxAgeMillis) {
        final Intent intent = new Intent("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.action.LOAD", null, this, Audio496887_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILENAME", "Audio496887_playlist.json");
        // Example: DAY_IN_MILLIS is 86,400,000 ms, so a saved list up to one day old is loaded as
        // is. 0 makes any saved data too old.
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Send a request to save the local playlist.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.action.SAVE", null, this, Audio496887_PlaylistManager.class);
        intent.putExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.FILENAME", "Audio496887_playlist.json");
        // The manager saves the list held in its static current-playlist slot, so that slot is
        // filled before the service starts.
        Audio496887_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Update the play/pause buttons in the Now Playing panel.
     *
     * @param playing indicates if to show the pause button; otherwise, show play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only if playback is on and it is this list. Example: the service
        // playing another screen's list still shows play here.
        boolean playingCurrent = playing && isPlayingCurrentPlaylist();
        if(playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null) {
            if(playingCurrent) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null) {
            if(playingCurrent) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Update the shuffle indicator according to the current play mode.
     *
     * @param playMode the current play mode.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null) {
            // SHUFFLE keeps the current drawable and only switches to the primary tint. Every
            // other mode resets the icon and uses the secondary tint.
            switch(playMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Update the repeat indicator according to the current repeat mode.
     *
     * @param repeatMode the current repeat mode.
     */
    void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS keeps the plain repeat icon
            // and the primary tint; OFF uses the secondary tint.
            switch(repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Show a Toast message.
     */
    private void showToast(String msg) {
        // Null or empty messages show nothing. Otherwise one toast instance is reused with new
        // text.
        if((msg != null) && (msg.length() > 0)) {
            if(toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Set the total time text fragment in the time bar.
     */
    private void setTotalTimeText(String text) {
        if(totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if(totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Set the current time text fragment in the time bar.
     */
    private void setCurrentTimeText(String text) {
        if(currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if(currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set the title text and the status text in the status bar.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when the title view is missing, so the saved state and the
        // "no track" checks stay correct.
        statusText = text;
        if(titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if(titleView != null) {
            titleView.setText(text);
        }
    }

    private void stopBlinking() {
        // The label is made visible again because a blink may have left it hidden.
        if((blinkTimer != null) && (currentTimeView != null)) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isCachedFileAvailable(String fileName) {
        // True only with a bound cache service, a non-empty file name, and a file that exists at
        // the path the service gives for that name.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Fills the track info fields from the item and its stream information.
     */
    private void fillTrackInfo(AudioItem audioItem, StreamInfo streamInfo) {
        // StreamInfo.empty() is compared by identity. The empty instance and null both produce the
        // plain title and no stream block.
        if ((streamInfo != null) && (streamInfo != StreamInfo.empty())) {
            final String eol = System.getProperty("line.separator");

            if (streamInfo.getSongTitle().length() > 0) {
                // Example: item title "Radio" and song title "Tune" give "Radio", two line
                // separators, then "Tune".
                infoTitle = audioItem.title + eol + eol + streamInfo.getSongTitle();
            } else {
                infoTitle = audioItem.title;
            }

            // The stream block has five lines: online status, current and unique listeners, peak,
            // maximum, and bitrate.
            infoShoutcast = getString((streamInfo.streamStatus != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            infoShoutcast += getString(R.string.metadata_current_listeners, streamInfo.currentListeners, streamInfo.uniqueListeners) + eol;
            infoShoutcast += getString(R.string.metadata_peak_listeners, streamInfo.peakListeners) + eol;
            infoShoutcast += getString(R.string.metadata_max_listeners, streamInfo.maxListeners) + eol;
            infoShoutcast += getString(R.string.metadata_bitrate, streamInfo.bitrate);
        } else {
            infoTitle = audioItem.title;
            infoShoutcast = "";
        }
        // Artist, album and year are always reset to empty, so the dialog hides those sections.
        // The description comes from the item.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = audioItem.description;
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the playing track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                Playlist.prepareComparison();
                // When the service already holds this exact list object, no index remapping is
                // needed. A service list with a different playlist id is left alone and never
                // replaced.
                if(!servicePlaylist.isSameObject(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the new list is searched for that item, first by
                    // item and then by URI. Example: the playing track moved from index 2 to 5
                    // after expansion, so 5 becomes current.
                    int playingIndex = servicePlaylist.getCurrentIndex();
                    if((playingIndex == -1) || !AudioItem.isSame(servicePlaylist.getItem(playingIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if(currentTrack != null) {
                            playingIndex = newPlaylist.indexOf(currentTrack);
                            if(playingIndex == -1) {
                                playingIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            playingIndex = -1;
                        }
                    }

                    if(newPlaylist.isValidIndex(playingIndex)) {
                        newPlaylist.setCurrentIndex(playingIndex);
                    }
                }
                // The player state is copied so the new list's rows show the same playing or
                // paused state.
                newPlaylist.playerState = audioService.getState();
            }
            // The new list reaches the service here, and start positions reset to 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Load status of cached tracks.
     */
    final class CacheStatusTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * Set by startCacheStatusTask before execute; the background pass reads all its state
         * through it.
         */
        Audio496887 activity;

        @Override
        protected final Boolean doInBackground(Object... objects) {
            boolean dataChanged = false;
            if((activity.playlist != null) && (activity.audioCacheService != null)) {
                // These two flags decide whether cached files count as usable and whether queued
                // items start downloading.
                boolean streamingCache = NetworkUtils.isCachingAllowed();
                boolean autoDownloading = NetworkUtils.isAutoDownloadAllowed();
                if(activity.audioService != null) {
                    boolean currentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another list, the empty item is used as the playing item, so no row here
                    // is treated as playing.
                    AudioItem playingItem = currentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    dataChanged = false;
                    for(int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            boolean itemIsPlaying = item.isSameAs(playingItem);
                            if(activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                // A cached flag is cleared when caching is not allowed or its file
                                // is gone.
                                if(cacheItem.cached) {
                                    if(!(streamingCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(streamingCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }

                                // The status comes from the snapshot taken before the updates
                                // above.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // With auto-download allowed, queued downloadable non-live items
                                // start downloading.
                                if(autoDownloading && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if(item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.startDownload(item.uri);
                                    }
                                } else if(((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) && (!currentPlaylist || !itemIsPlaying)) {
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.STOPPED);
                                    dataChanged = true;
                                }
                            }
                            // The playing row of this list gets STREAMING, PLAYING or PAUSED to
                            // match the service.
                            if(currentPlaylist && itemIsPlaying) {
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    dataChanged = true;
                                } else if(activity.audioService.isPaused()) {
                                    activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.PAUSED);
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled; playing
                    // states are left as they are.
                    int count = activity.playlist.size();
                    dataChanged = false;
                    for(int index = 0; (index < count) && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if(item != null) {
                            String url = item.uri;
                            if(activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if(cacheItem.cached) {
                                    if(!(streamingCache && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setCacheFlag(url, false);
                                        dataChanged = true;
                                    }
                                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if(streamingCache && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setCacheFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setCacheStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    dataChanged = true;
                                }
                            }
                        }
                    }
                }
            }
            return dataChanged;
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if(!isCancelled()) {
                if(result && (activity.recyclerView != null)) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced: true when the service has no list or
                // plays the list this activity showed until now.
                boolean currentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes are captured before the swap, so the user's saved choices override
                // those in the loaded file.
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio496887_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    // The service is synced before the adapter refresh, so auto-play in
                    // refreshAdapter compares against the list the service now holds.
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The freshly loaded list is saved back at once through the manager.
                    savePlaylist();

                    if(currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // Restarts the blinking if the service is paused on this list.
                    if((audioService != null) && isPlayingCurrentPlaylist()) {
                        if(audioService.getState() == AudioService.PlayerState.Paused) {
                            if(blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so a fresh expansion is started.
                expandPlaylist();
            } else if("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the list is not saved here, since the expansion
                // was asked to save, and the spinner is hidden.
                boolean currentPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode previousRepeatMode = getRepeatMode();
                Playlist.ShuffleMode previousShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Audio496887_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeatMode;
                    playlist.shuffleMode = previousShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(currentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshing();
            } else if("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if("id.pritafen.lagusedihlengkap.Audio496887.PlaylistManager.broadcast.ERROR".equals(action)){
                // Only a failed expansion changes the UI here: the spinner is hidden. Load and
                // save errors are ignored.
                String sState = intent.getStringExtra("id.pritafen.lagusedihlengkap.PlaylistManager.extra.STATUS");
                if(sState != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(sState);
                    switch (state) {
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            hideRefreshing();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's RINGTONE_SET and
     * ERROR broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"id.pritafen.lagusedihlengkap.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "id.pritafen.lagusedihlengkap.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
