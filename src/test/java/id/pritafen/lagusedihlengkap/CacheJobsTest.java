/*
 * Drives AudioCacheService end to end. Each test starts actions by intent or taps a screen's
 * context menu, then waits through AndroidHost.runUntil for a cache item status or for a
 * broadcast. The receiver registered in setUp collects those broadcasts into replies. setUp resets
 * the process-wide broadcast manager and the static cache maps, so state from one test does not
 * reach the next. File sizes are checked against the files under stubs/files.
 */
package id.pritafen.lagusedihlengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import static id.pritafen.lagusedihlengkap.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache's jobs through AudioCacheService's start actions and the screens' context groups 12-19 (group 11 is in PlaybackJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    /**
     * Action and extra names are built from these prefixes, as in P +
     * "AudioCache.action.DOWNLOAD"; LIST is the list file the tests inspect after screen actions.
     */
    private static final String P = "id.pritafen.lagusedihlengkap.", X = P + "extra.";
    private static final String HOST = "http://localhost:8765/", REMOTE = HOST + "remote.wav",
            EP1 = HOST + "episode1.wav", EP2 = HOST + "episode2.wav", LIST = "audio_cache.dat";
    private AndroidHost host;
    private AudioCacheService cache;
    /**
     * Every broadcast the service sends in this test, in arrival order; await scans it on each
     * runUntil pass.
     */
    private final List<Intent> replies = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // The support LocalBroadcastManager is a JVM-wide singleton: earlier tests' services would still listen.
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        // With the static field null, the next getInstance builds a fresh manager bound to this
        // test's application.
        instance.set(null, null);
        // Clearing every map name any test uses keeps a list loaded earlier from making a file
        // count as cached.
        for (String name : new String[]{LIST, "Audio496787_cache.dat", "Audio496887_cache.dat", "other.dat", "x.dat"}) {
            AudioCacheService.putCacheMap(name, null);
        }
        host = new AndroidHost();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter();
        // The receiver hears all of the service's reply actions, so await filters by action and
        // extras afterwards.
        for (String a : new String[]{"DOWNLOADED", "DOWNLOADING", "ALREADY_IN_CACHE", "DELETED", "LOADED", "SAVED", "ERROR"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        // An intent matches a filter only if the filter lists all of its categories, so listing
        // CATEGORY_DEFAULT also admits replies sent with it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent);
            }
        }, filter);
    }

    @Test
    public void downloadActionAndGroup12FetchIntoTheCacheFolder() throws Exception {
        Audio496787 screen = screen();
        // Group 12 on row 2 starts the download of REMOTE.
        tap(screen, 12, 2);
        File file = path(await("DOWNLOADED", REMOTE));
        assertEquals(cache.getCacheDirectory(), file.getParent());
        // Equal lengths show the whole file arrived.
        assertEquals(new File("stubs/files/remote.wav").length(), file.length());
        assertTrue(cache.isCached(REMOTE));
        assertEquals(DOWNLOADED, cache.getCacheItem(REMOTE).status);

        host.app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", EP1));
        assertEquals(new File("stubs/files/episode1.wav").length(), path(await("DOWNLOADED", EP1)).length());
        assertTrue(cache.isCached(EP1));
        // A second download of a cached uri answers ALREADY_IN_CACHE with the existing path
        // instead of fetching again.
        host.app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", REMOTE));
        assertEquals(file, path(await("ALREADY_IN_CACHE", REMOTE)));
        // Once no download is left, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void group13CancelsARunningOrQueuedDownload() throws Exception {
        Audio496787 screen = screen();
        // The live stream never ends, so the remote track waits behind it in the downloader's queue.
        host.app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", HOST));
        // The DOWNLOADING reply carries the partial file's path, so the test can later check that
        // the file is gone.
        File partial = path(await("DOWNLOADING", HOST));
        tap(screen, 12, 2);
        tap(screen, 13, 2);
        // After the tap on row 2, REMOTE is still QUEUED. Only after the tap on row 3, the
        // stream's row, do both items end up CANCELLED.
        host.run(300);
        assertEquals(QUEUED, cache.getCacheItem(REMOTE).status);
        tap(screen, 13, 3);
        awaitStatus(HOST, CANCELLED);
        awaitStatus(REMOTE, CANCELLED);
        // The cancelled stream's partial file is deleted, and nothing is left at REMOTE's cache
        // path.
        assertFalse(partial.exists());
        assertFalse(cache.isCached(REMOTE) || cache.isCached(HOST));
        assertFalse(new File(cache.getCachePath(REMOTE)).exists());
    }

    @Test
    public void deleteActionAndGroup19DeleteTheCachedFileOrReportTheError() throws Exception {
        Audio496787 screen = screen();
        tap(screen, 12, 2);
        File file = path(await("DOWNLOADED", REMOTE));
        tap(screen, 19, 2);
        assertEquals(file, path(await("DELETED", REMOTE)));
        assertFalse(file.exists());
        assertFalse(cache.isCached(REMOTE));

        // A folder that is not empty cannot be deleted.
        File folder = new File(host.app.getFilesDir(), "busy");
        assertTrue(new File(folder, "inside").mkdirs());
        // The list entry is pointed at the folder by hand, so the service's delete fails on it.
        AudioCacheMap list = AudioCacheService.getCacheMap(LIST);
        list.setPath(EP1, folder.getPath());
        list.setCached(EP1, true);
        host.app.startService(action("DELETE").putExtra(X + "FROM_URI", EP1));
        // The ERROR reply names the uri in FILE and the failing path in ERROR_MESSAGE.
        assertTrue(await("ERROR", i -> EP1.equals(i.getStringExtra(X + "FILE")))
                .getStringExtra(X + "ERROR_MESSAGE").contains(folder.getPath()));
        assertTrue(folder.exists() && cache.isCached(EP1));

        // A delete that ends after the service is gone is still recorded in the list.
        host.app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", EP2));
        File episode = path(await("DOWNLOADED", EP2));
        // Calling onStartCommand and then onDestroy directly, with no pump in between, lets the
        // delete finish only after the service is destroyed.
        cache.onStartCommand(action("DELETE").putExtra(X + "FROM_URI", EP2), 0, 1);
        cache.onDestroy();
        assertEquals(episode, path(await("DELETED", EP2)));
        // Reading the static map by name shows the record was updated even with the service gone.
        assertFalse(AudioCacheService.getCacheMap(LIST).isCached(EP2));
    }

    @Test
    public void group18ResetsTheCacheIndexAndRewindsThePlayingTrack() throws Exception {
        Audio496787 screen = screen();
        final AudioService player = host.service(AudioService.class);
        String first = adapter(screen).getItem(0).uri;
        // Group 14 on row 0 plays the first track.
        tap(screen, 14, 0);
        assertTrue(host.runUntil(() -> player.isPlaying(), 10000));
        // 1200 ms of looper time puts the position past one second, so the later rewind can be
        // seen.
        host.advance(Duration.ofMillis(1200));
        assertTrue(player.getCurrentPosition() >= 1000);
        cache.setCacheIndex(first, 5);
        cache.setCacheIndex(REMOTE, 7);
        // Group 18 on the playing row resets only that row's index to 0 and seeks the player back
        // near the start, while REMOTE keeps 7.
        tap(screen, 18, 0);
        assertTrue(host.runUntil(() -> player.getCurrentPosition() < 100, 5000));
        assertEquals(0, cache.getCacheItem(first).index);
        assertEquals(7, cache.getCacheItem(REMOTE).index);
        // On a row that is not playing, group 18 only resets the index and playback goes on.
        tap(screen, 18, 2);
        assertEquals(0, cache.getCacheItem(REMOTE).index);
        assertTrue(player.isPlaying());
    }

    @Test
    public void screensBindTheCacheAndTheirStatusTaskRepairsIt() throws Exception {
        ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected Wi-Fi network is set before the screen opens, since the QUEUED entry is
        // expected to be downloaded.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // The list holds a queued REMOTE and an EP1 entry marked cached whose file does not exist.
        AudioCacheMap list = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        list.setStatus(REMOTE, QUEUED);
        list.setPath(EP1, new File(list.getDirectory(), "gone.wav").getPath());
        list.setCached(EP1, true);
        AudioCacheService.putCacheMap(LIST, list);
        screen();
        assertTrue(path(await("DOWNLOADED", REMOTE)).isFile());
        assertTrue(cache.isCached(REMOTE));
        // EP1 still counts as cached after the first screen; it drops out only after the second
        // screen's status task has run.
        assertTrue(cache.isCached(EP1));
        ScreensTest.titles(host, Robolectric.buildActivity(Audio496887.class).setup().get());
        assertTrue(host.runUntil(() -> !cache.isCached(EP1), 10000));
        // The repairs are made in the very map object that was put, not in a reloaded copy.
        assertSame(list, AudioCacheService.getCacheMap(LIST));
    }

    @Test
    public void cacheListRoundTripsThroughItsFile() throws Exception {
        screen();
        // First run: the list has no file yet.
        await("ERROR", i -> "".equals(i.getStringExtra(X + "FILE")));
        cache.setCacheIndexStatus(REMOTE, 4, ERROR);
        cache.setCacheFlag(REMOTE, true);
        // The values set just before are saved, then changed, so the LOAD can be seen to restore
        // them.
        host.app.startService(action("SAVE_CACHE"));
        await("SAVED", i -> LIST.equals(i.getStringExtra(X + "FILENAME")));
        assertTrue(host.app.getFileStreamPath(LIST).isFile());
        cache.setCacheIndexStatus(REMOTE, 9, CANCELLED);
        cache.setCacheFlag(REMOTE, false);
        host.app.startService(action("LOAD_CACHE"));
        await("LOADED", i -> LIST.equals(i.getStringExtra(X + "FILENAME")));
        CacheItem item = cache.getCacheItem(REMOTE);
        assertEquals(4, item.index);
        assertEquals(ERROR, item.status);
        assertTrue(item.cached);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The service's list is switched to other.dat before a download is started directly.
        cache.selectCache("other.dat");
        cache.startDownload(EP2);
        // The screen switches the service to its own list before the download runs.
        screen();
        File file = path(await("DOWNLOADED", EP2));
        // Polls the file on disk until other.dat records EP2.
        assertTrue(host.runUntil(() -> {
            try {
                return AudioCacheMap.load(host.app, "other.dat").isCached(EP2);
            } catch (java.io.IOException e) {
                return false;
            }
        }, 10000));
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertEquals(DOWNLOADED, other.getStatus(EP2));
        assertEquals(file.getPath(), other.getPath(EP2));
        assertTrue(file.isFile());
        // The list the screen selected never tracks EP2.
        assertFalse(cache.isTracked(EP2));
    }

    @Test
    public void oldScreenCacheIsMergedOnceAndRecordedNotFound() throws Exception {
        // Writes a list under the screen-named file that the screen is expected to merge.
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setIndexAndStatus(REMOTE, 3, ERROR);
        old.save(host.app, "Audio496787_cache.dat");
        final File oldFile = host.app.getFileStreamPath("Audio496787_cache.dat");
        final SharedPreferences prefs = host.app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        screen();
        // The merge deletes the old file and records notfound_ with the file name in the service's
        // preferences.
        assertTrue(host.runUntil(() -> !oldFile.exists() && prefs.getBoolean("notfound_Audio496787_cache.dat", false), 10000));
        assertEquals(3, cache.getCacheItem(REMOTE).index);
        // The merged index appears both in the service's current item and in the static LIST map.
        assertEquals(3, AudioCacheService.getCacheMap(LIST).getItem(REMOTE).index);
        // Merged once: a second screen leaves a file of that name alone.
        old.save(host.app, "Audio496787_cache.dat");
        screen();
        host.run(500);
        assertTrue(oldFile.exists());
        // A screen without an old file records it as not found.
        ScreensTest.titles(host, Robolectric.buildActivity(Audio496887.class).setup().get());
        // Audio496887 has no old file, and its flag is still set.
        assertTrue(host.runUntil(() -> prefs.getBoolean("notfound_Audio496887_cache.dat", false), 10000));
    }

    @Test
    public void downloadErrorsAndRefusedPagesAreReported() throws Exception {
        // The status page is served as text/html and missing.wav gets a 404, so each download must
        // end in ERROR with that reason in its message.
        String page = HOST + "7.html", missing = HOST + "missing.wav";
        host.app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", page));
        await("ERROR", i -> page.equals(i.getStringExtra(X + "FILE")) && i.getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
        awaitStatus(page, ERROR);
        host.app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", missing));
        await("ERROR", i -> missing.equals(i.getStringExtra(X + "FILE")) && i.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        awaitStatus(missing, ERROR);
        for (String from : new String[]{page, missing}) {
            assertFalse(cache.isCached(from));
            // A failed download leaves neither a cached flag nor a file behind.
            assertFalse(new File(cache.getCachePath(from)).exists());
        }
        // Without a network nothing is queued, and the service leaves the foreground again.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        host.app.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", EP2));
        host.run(200);
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertFalse(cache.isTracked(EP2));
    }

    @Test
    public void saveOnlyIfChangedSkipsAnUnchangedList() throws Exception {
        File file = host.app.getFileStreamPath("x.dat");
        // The FILENAME extra points the save at x.dat, which setUp cleared from the static maps.
        Intent onlyIfChanged = action("SAVE_CACHE").putExtra(X + "FILENAME", "x.dat").putExtra(X + "ONLY_IF_CHANGED", true);
        host.app.startService(new Intent(onlyIfChanged));
        // With no change since setUp, ONLY_IF_CHANGED writes nothing.
        host.run(300);
        assertFalse(file.exists());
        cache.setCacheStatus(REMOTE, ERROR);
        host.app.startService(new Intent(onlyIfChanged));
        // After a status change, the same request writes the file and answers SAVED.
        await("SAVED", i -> "x.dat".equals(i.getStringExtra(X + "FILENAME")));
        assertTrue(file.delete());
        replies.clear();
        // After that save the list counts as unchanged again, so even with the file deleted the
        // request writes nothing and sends no reply.
        host.app.startService(new Intent(onlyIfChanged));
        host.run(300);
        assertFalse(file.exists());
        assertTrue(replies.isEmpty());
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        cache.setCacheStatus(REMOTE, ERROR);
        // onStartCommand is called directly, so the saver intent it starts stays in the started
        // queue for the test to take by hand.
        cache.onStartCommand(action("SAVE_CACHE").putExtra(X + "FILENAME", "x.dat"), 0, 1);
        // The saver runs, but its answer waits on the main thread while the list changes again.
        Intent saver;
        // Other started intents are popped and dropped until the AudioCacheSaver one appears.
        do {
            saver = shadowOf(host.app).getNextStartedService();
        } while (!AudioCacheSaver.class.getName().equals(saver.getComponent().getClassName()));
        host.service(AudioCacheSaver.class).onStartCommand(saver, 0, 1);
        long end = System.currentTimeMillis() + 10000;
        // Polls the file until the saver has written ERROR; the host's pump is not run meanwhile,
        // so the saver's answer to the service is not yet handled.
        while (savedStatus() != ERROR && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        Thread.sleep(5);
        // This change lands after the saver wrote its snapshot but before its answer is handled.
        cache.setCacheStatus(REMOTE, CANCELLED);
        await("SAVED", i -> "x.dat".equals(i.getStringExtra(X + "FILENAME")));
        replies.clear();
        host.app.startService(action("SAVE_CACHE").putExtra(X + "FILENAME", "x.dat").putExtra(X + "ONLY_IF_CHANGED", true));
        await("SAVED", i -> "x.dat".equals(i.getStringExtra(X + "FILENAME")));
        // The ONLY_IF_CHANGED save still writes, because the change made during the first save was
        // not counted as saved, and the file ends with CANCELLED.
        assertEquals(CANCELLED, savedStatus());
    }

    /**
     * Reads REMOTE's status from x.dat on disk; null when the file cannot be loaded.
     */
    private CacheItem.CacheStatus savedStatus() {
        try {
            return AudioCacheMap.load(host.app, "x.dat").getStatus(REMOTE);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    private Audio496787 screen() throws Exception {
        Audio496787 screen = Robolectric.buildActivity(Audio496787.class).setup().get();
        ScreensTest.titles(host, screen);
        return screen;
    }

    private static PlaylistAdapter adapter(Audio496787 screen) {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    /**
     * Builds a context menu item whose group picks the job and whose item id is the row position,
     * then passes it to the screen's handler.
     */
    private static void tap(Audio496787 screen, int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
    }

    private Intent action(String name) {
        return new Intent(P + "AudioCache.action." + name, null, host.app, AudioCacheService.class);
    }

    private Intent await(String action, final String from) throws Exception {
        return await(action, i -> from.equals(i.getStringExtra(X + "FROM_URI")));
    }

    private Intent await(String action, final Predicate<Intent> match) throws Exception {
        final String name = P + "AudioCache.broadcast." + action;
        final Intent[] found = new Intent[1];
        // Fails with the action name as message if nothing matches within 15 seconds. replies is
        // scanned from the start on each pass, so the first matching reply wins, even one that
        // arrived earlier.
        assertTrue(action, host.runUntil(() -> {
            for (Intent i : replies) {
                if (name.equals(i.getAction()) && match.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 15000));
        return found[0];
    }

    private void awaitStatus(final String from, final CacheItem.CacheStatus status) throws Exception {
        assertTrue(from + " " + status, host.runUntil(() -> cache.getCacheItem(from).status == status, 15000));
    }

    /**
     * Replies carry the local file in TO_PATH.
     */
    private static File path(Intent reply) {
        return new File(reply.getStringExtra(X + "TO_PATH"));
    }
}
