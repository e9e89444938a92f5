/*
 * Launches the Audio496787 and Audio496887 screens under Robolectric and checks how AudioService
 * plays, pauses, advances and reports through them. setUp builds the AndroidHost, takes its
 * AudioService and clears the static cache map. It also keeps each ShadowMediaPlayer the service
 * creates in player, so tests can read its data source or fire its error listener. Every source
 * lasts 3000 ms, so advancing the looper 3100 ms ends a track; awaitPlaying polls until the
 * service plays a given title.
 */
package id.pritafen.lagusedihlengkap;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AudioService's jobs through the screens as the app joins them, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackJobsTest {
    private static final String REMOTE = "http://localhost:8765/remote.wav";
    private AndroidHost host;
    private AudioService service;
    private ShadowMediaPlayer player;

    @Before
    public void setUp() throws Exception {
        host = new AndroidHost();
        service = host.service(AudioService.class);
        // The cache maps are static: a map from an earlier test would count the remote file as cached.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Each new MediaPlayer replaces the one kept, so player is always the latest one created.
        ShadowMediaPlayer.setCreateListener((MediaPlayer mp, ShadowMediaPlayer shadow) -> player = shadow);
    }

    // ---- jobs ----

    @Test
    public void launchPlaysTheFirstTrackOrTheAutoPlayTrack() throws Exception {
        // A launch with no extra plays row 0; AutoPlayTrack picks a row by index, 2 here.
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        assertEquals("Quiet Morning", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());

        Audio496787 b = launch(new Intent(host.app, Audio496787.class).putExtra("AutoPlayTrack", 2));
        awaitPlaying("Far Away");
        assertEquals("Far Away", text(b, R.id.track_title));
    }

    @Test
    public void tappedRowPlaysThatTrack() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        a.onTrackSelected(1);
        awaitPlaying("Empty Room");
        RecyclerView list = (RecyclerView) a.findViewById(R.id.recycler);
        // The list needs a measure and layout pass before it has view holders to click.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        awaitPlaying("Far Away");
        assertEquals("Far Away", text(a, R.id.track_title));
    }

    @Test
    public void buttonsAndStopMenuDriveThePlayerAndTheControlsFollow() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // The bar's max is the 3000 ms duration, which the total label shows as 0:03.
        assertEquals(3000, bar.getMax());
        assertEquals("0:03", text(a, R.id.time_total));
        // 1100 ms of looper time moves the current label to 0:01.
        host.advance(Duration.ofMillis(1100));
        assertEquals("0:01", text(a, R.id.time_current));

        a.findViewById(R.id.pause).performClick();
        await(service::isPaused);
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.pause).getVisibility());
        // A paused track's notification can be dismissed; a stop removes it.
        ShadowNotificationManager notifications = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE));
        // Notification 1 carries no ongoing flag while paused.
        assertEquals(0, notifications.getNotification(1).flags & Notification.FLAG_ONGOING_EVENT);
        a.findViewById(R.id.play).performClick();
        awaitPlaying("Quiet Morning");
        // Play resumes from the paused position rather than restarting.
        assertTrue(service.getCurrentPosition() >= 1000);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());

        a.findViewById(R.id.next).performClick();
        awaitPlaying("Empty Room");
        assertEquals("Empty Room", text(a, R.id.track_title));
        a.findViewById(R.id.prev).performClick();
        awaitPlaying("Quiet Morning");

        a.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        await(service::isStopped);
        assertNull(notifications.getNotification(1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
        assertEquals("", text(a, R.id.track_title));
        assertEquals("0:00", text(a, R.id.time_current));
        assertEquals(0, bar.getProgress());
    }

    @Test
    public void seekBarDragSeeks() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
        host.run(100);
        assertTrue(service.getCurrentPosition() >= 2000);
        assertEquals("0:02", text(a, R.id.time_current));
        assertEquals(2000, bar.getProgress());
    }

    @Test
    public void currentTimeBlinksWhilePaused() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        View time = a.findViewById(R.id.time_current);
        a.findViewById(R.id.pause).performClick();
        await(service::isPaused);
        List<Integer> seen = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Every 500 ms the paused label flips visibility, starting by hiding.
            host.advance(Duration.ofMillis(500));
            seen.add(time.getVisibility());
        }
        assertEquals(Arrays.asList(View.INVISIBLE, View.VISIBLE, View.INVISIBLE), seen);
        a.findViewById(R.id.play).performClick();
        awaitPlaying("Quiet Morning");
        // Once playing again, the label stays visible over the same steps.
        host.advance(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
        host.advance(Duration.ofMillis(500));
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void trackEndGoesOnToTheNextTrack() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        // 3100 ms passes the 3000 ms end, so completion moves on to row 1.
        host.advance(Duration.ofMillis(3100));
        awaitPlaying("Empty Room");
        assertEquals("Empty Room", text(a, R.id.track_title));
    }

    @Test
    public void unplayableTrackIsReportedOnTheStatusLine() throws Exception {
        // Only the REMOTE source throws when set, so the earlier rows still play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(REMOTE), new IOException("gone"));
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        a.onTrackSelected(2);
        await(service::isStopped);
        // The failure message takes the title's place and names the track.
        assertEquals("Unable to play Far Away", text(a, R.id.track_title));
        assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void bundledTracksPlayFromAssetsOthersFromTheirAddress() throws Exception {
        // Names an asset descriptor by its bytes, so the source shows what the player was handed.
        final byte[] asset = Files.readAllBytes(Paths.get("src/main/assets/sample_one.wav"));
        // The transform reads the descriptor's bytes from its offset and compares them with the
        // asset file, turning a descriptor into a readable source name.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer bytes = ByteBuffer.allocate(asset.length);
            try {
                new FileInputStream(fd).getChannel().read(bytes, offset);
            } catch (IOException e) {
                return e.toString();
            }
            return Arrays.equals(asset, bytes.array()) ? "sample_one.wav from assets" : "other bytes";
        });
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        assertEquals(DataSource.toDataSource("sample_one.wav from assets"), player.getDataSource());
        a.onTrackSelected(2);
        awaitPlaying("Far Away");
        // Remote rows hand the player their address unchanged.
        assertEquals(DataSource.toDataSource(REMOTE), player.getDataSource());
        a.onTrackSelected(3);
        awaitPlaying("Stub Radio");
        // The stream row plays from the host's root address and marks the service as streaming.
        assertEquals(DataSource.toDataSource("http://localhost:8765/"), player.getDataSource());
        assertTrue(service.isStreaming());
    }

    @Test
    public void notificationShowsNowPlayingAndOpensThePlaylistsActivity() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        a.onTrackSelected(1);
        awaitPlaying("Empty Room");
        // The foreground notification's text is the playing title.
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("Empty Room", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Audio496787.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        // Launching the screen from that intent leaves the current track playing.
        Audio496787 b = launch(open);
        host.run(300);
        assertTrue(service.isPlaying());
        assertEquals("Empty Room", service.getCurrentItem().title);
        assertEquals("Empty Room", text(b, R.id.track_title));
    }

    @Test
    public void contextGroup11DownloadsFromTheHostThenPlaysTheCachedFile() throws Exception {
        ActivityController<Audio496787> screen = Robolectric.buildActivity(Audio496787.class).setup();
        awaitPlaying("Quiet Morning");
        // Group 11 on row 2 first downloads REMOTE, then plays the cached file instead of the
        // address.
        screen.get().onContextItemSelected(contextItem(11, 2));
        awaitPlaying("Far Away");
        AudioCacheService cache = host.service(AudioCacheService.class);
        String path = cache.getCachePath(REMOTE);
        assertEquals(new File("stubs/files/remote.wav").length(), new File(path).length());
        // The player's source is the cached file's path.
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        // The screen's status task runs again when the screen comes back to the front.
        screen.pause().stop().start().resume();
        // After the resume, REMOTE's cache status turns to PLAYING.
        await(() -> cache.getCacheItem(REMOTE).status == CacheItem.CacheStatus.PLAYING);
    }

    @Test
    public void contextGroup11LoadsAPlaylistTheServiceDoesNotHold() throws Exception {
        final Audio496887 podcast = Robolectric.buildActivity(Audio496887.class).setup().get();
        // The podcast screen saves its playlist file and starts playing before the other screen
        // replaces the service's playlist.
        await(() -> new File(host.app.getFilesDir(), "Audio496887_playlist.json").exists() && service.isPlaying());
        final String podcastId = service.getPlaylist().playlistId;
        launch(null);
        awaitPlaying("Quiet Morning");
        // Opening Audio496787 replaces the service's playlist with its own.
        assertNotEquals(podcastId, service.getPlaylist().playlistId);
        // Group 11 from the podcast screen, whose list the service no longer holds, loads that
        // list back and plays row 1.
        podcast.onContextItemSelected(contextItem(11, 1));
        awaitPlaying("Episode 2");
        assertEquals(podcastId, service.getPlaylist().playlistId);
    }

    @Test
    public void contextGroupsPlayPauseAndStopThePlayingRow() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        a.onContextItemSelected(contextItem(14, 1));
        awaitPlaying("Empty Room");
        a.onContextItemSelected(contextItem(15, 2));
        awaitPlaying("Far Away");
        // Group 16 pauses and group 17 stops only the playing row; the taps on other rows leave
        // Far Away playing.
        a.onContextItemSelected(contextItem(16, 0));
        a.onContextItemSelected(contextItem(17, 1));
        host.run(200);
        assertTrue(service.isPlaying());
        a.onContextItemSelected(contextItem(16, 2));
        await(service::isPaused);
        a.onContextItemSelected(contextItem(17, 2));
        await(service::isStopped);
    }

    // ---- rules ----

    @Test
    public void rotationAndASecondLaunchLeaveThisListsTrackPlaying() throws Exception {
        ActivityController<Audio496787> b = Robolectric.buildActivity(Audio496787.class,
                new Intent(host.app, Audio496787.class).putExtra("AutoPlayTrack", 2)).setup();
        awaitPlaying("Far Away");
        b.get().onTrackSelected(1);
        awaitPlaying("Empty Room");
        // Recreating the screen and launching a second one both find Empty Room already playing
        // and leave it alone.
        b.recreate();
        launch(null);
        host.run(300);
        assertTrue(service.isPlaying());
        assertEquals("Empty Room", service.getCurrentItem().title);
    }

    @Test
    public void aPlayWaitingForAListIsPlayedFromItsExpandedTracks() throws Exception {
        // No saved podcast list yet: its load fails, and the screen expands the feed instead.
        String x = "id.pritafen.lagusedihlengkap.extra.";
        Intent load = Audio496887_PlaylistManager.createLoadIntent(host.app, "Audio496887_playlist.json");
        Robolectric.buildActivity(Audio496887.class).setup();
        // The play names track 1 of the podcast's playlist and the intent that would load it;
        // reaching Episode 2 shows the waiting play is served from the expanded tracks.
        host.app.startService(new Intent(service.getPlayAction(), null, host.app, AudioService.class)
                .putExtra(x + "TRACK_INDEX", 1).putExtra(x + "PLAYLIST_ID", "Audio496887/playlist_1")
                .putExtra(x + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0, load, 0)));
        awaitPlaying("Episode 2");
    }

    @Test
    public void endOfListFollowsRepeatAndShuffleModes() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        a.onTrackSelected(3);
        awaitPlaying("Stub Radio");
        // With the default modes, the end of the last row stops playback.
        host.advance(Duration.ofMillis(3100));
        await(service::isStopped);

        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        a.onTrackSelected(3);
        awaitPlaying("Stub Radio");
        // With repeat all, the end of the last row wraps to row 0.
        host.advance(Duration.ofMillis(3100));
        awaitPlaying("Quiet Morning");

        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_single));
        host.advance(Duration.ofMillis(3100));
        awaitPlaying("Quiet Morning");
        // Repeat single restarts the same track from near 0, while next still moves on.
        assertTrue(service.getCurrentPosition() < 1000);
        a.findViewById(R.id.next).performClick();
        awaitPlaying("Empty Room");

        a.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
        a.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
        List<String> played = new ArrayList<>();
        // Eight track ends under shuffle with repeat all: the first four cover each row once, and
        // the next four repeat that order.
        for (int i = 0; i < 8; i++) {
            host.advance(Duration.ofMillis(3100));
            await(service::isPlaying);
            played.add(service.getCurrentItem().title);
        }
        assertEquals(4, new HashSet<>(played.subList(0, 4)).size());
        assertEquals(played.subList(0, 4), played.subList(4, 8));
    }

    @Test
    public void trackIndexMinusOnePlaysTheCurrentOrFirstTrack() throws Exception {
        // fromNotification with nothing playing leaves the service stopped.
        Audio496787 a = launch(new Intent(host.app, Audio496787.class).putExtra("fromNotification", true));
        host.run(300);
        assertTrue(service.isStopped());
        a.findViewById(R.id.play).performClick();
        awaitPlaying("Quiet Morning");
        a.findViewById(R.id.next).performClick();
        awaitPlaying("Empty Room");
        a.findViewById(R.id.pause).performClick();
        await(service::isPaused);
        // A play intent without TRACK_INDEX resumes the paused current track, just as the first
        // play with nothing current started row 0.
        a.startService(new Intent(service.getPlayAction(), null, a, AudioService.class));
        awaitPlaying("Empty Room");
    }

    @Test
    public void playerErrorIsReportedAndPlaybackCanGoOn() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        a.onTrackSelected(1);
        awaitPlaying("Empty Room");
        // An unknown error from the current player stops the service and takes it out of the
        // foreground.
        player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        host.run(100);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Empty Room", text(a, R.id.track_title));
        assertTrue(shadowOf(service).isForegroundStopped());
        // No completion follows the error, so the service stays stopped past the track's end time.
        host.advance(Duration.ofMillis(3100));
        assertTrue(service.isStopped());
        a.onTrackSelected(0);
        awaitPlaying("Quiet Morning");
    }

    @Test
    public void seekOnlyWhileThisListPlaysAndOnlyFromTheUser() throws Exception {
        Audio496787 a = launch(null);
        awaitPlaying("Quiet Morning");
        SeekBar bar = (SeekBar) a.findViewById(R.id.seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // A change that does not come from the user never seeks.
        drag.onProgressChanged(bar, 2000, false);
        assertTrue(service.getCurrentPosition() < 1000);

        Audio496887 podcast = Robolectric.buildActivity(Audio496887.class).setup().get();
        await(() -> ((RecyclerView) podcast.findViewById(R.id.recycler)).getAdapter() != null);
        // With the podcast's list playing, a drag on the first screen's bar does not seek the
        // player but still updates that screen's label.
        podcast.onTrackSelected(0);
        awaitPlaying("Episode 1");
        drag.onProgressChanged(bar, 2000, true);
        assertTrue(service.getCurrentPosition() < 1000);
        assertEquals("0:02", text(a, R.id.time_current));
    }

    // ---- helpers ----

    private Audio496787 launch(Intent intent) {
        // setup() runs create, start and resume, so the screen is in front when it is returned.
        return Robolectric.buildActivity(Audio496787.class, intent).setup().get();
    }

    private void await(Callable<Boolean> condition) throws Exception {
        // Each wait gives up after 15 seconds and fails the test.
        assertTrue(host.runUntil(condition, 15000));
    }

    private void awaitPlaying(String title) throws Exception {
        await(() -> service.isPlaying() && title.equals(service.getCurrentItem().title));
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * The group picks the context job, and the item id picks the row.
     */
    private static RoboMenuItem contextItem(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }
}
