/*
 * Robolectric tests that drive Audio496887_PlaylistManager with LOAD and SAVE intents and check
 * the single reply each one produces, and that also exercise Playlist's navigation and shuffle
 * directly. setUp builds a fresh AndroidHost and hooks PlaylistJobsTest.record onto it, so every
 * reply the manager sends is added to seen. request sends one intent and waits for the first new
 * entry in seen. The intent builders load and save, and the file writer saveFile, take
 * PlaylistJobsTest's EXTRA, FILE and M8 prefixes, so these tests speak the same intent format as
 * that class.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static id.pritafen.lagusedihlengkap.PlaylistJobsTest.EXTRA;
import static id.pritafen.lagusedihlengkap.PlaylistJobsTest.FILE;
import static id.pritafen.lagusedihlengkap.PlaylistJobsTest.M8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The rules the playlist jobs rest on: file age, missing files, saving, moving and shuffling, failed feeds. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * One hour in milliseconds, the unit used for every file age in these tests.
     */
    private static final long HOUR = 3600000L;
    private AndroidHost host;
    private List<String> seen;

    @Before
    public void setUp() throws Exception {
        // Runs PlaylistJobsTest's own preparation step first, before a new AndroidHost is created.
        new PlaylistJobsTest().leaveEarlierScreensBehind();
        host = new AndroidHost();
        // seen collects the manager's replies as strings, in arrival order; request reads it by
        // index.
        seen = PlaylistJobsTest.record(host.app);
    }

    @Test
    public void aSavedFileLoadsOnlyWithinItsMaxAgeAndAtAnyAgeForZero() throws Exception {
        long now = System.currentTimeMillis();
        // The file is backdated two hours. A one-hour limit rejects it as STALE, a three-hour
        // limit loads it, and the loaded playlist then becomes the manager's current one.
        saveFile(now - 2 * HOUR);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", request(load(HOUR)));
        assertEquals("PLAYLIST_LOADED:FRESH", request(load(3 * HOUR)));
        assertEquals("Saved Track", Audio496887_PlaylistManager.getCurrentPlaylist().getItem(0).title);
        saveFile(now - 25 * HOUR);
        // With no max-age extra the 25-hour-old file is still STALE, so the default limit is below
        // 25 hours.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", request(load(null)));
        saveFile(now - 30 * 24 * HOUR);
        // A limit of zero disables the age check: even a file from 30 days ago loads.
        assertEquals("PLAYLIST_LOADED:FRESH", request(load(0L)));
        saveFile(now + HOUR);
        // A save time one hour ahead of now counts as STALE even under a 24-hour limit.
        assertEquals("PLAYLIST_NOT_LOADED:STALE", request(load(24 * HOUR)));
    }

    @Test
    public void aMissingFileIsNotFoundAndABrokenOneIsAnError() throws Exception {
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", request(load(0L)));
        // A truncated JSON body means the file exists but cannot be parsed, which is ERROR_LOADING
        // rather than NOT_FOUND.
        Files.write(new File(host.app.getFilesDir(), FILE).toPath(), "{\"tracks\": [".getBytes(StandardCharsets.UTF_8));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", request(load(0L)));
        Intent noName = load(0L);
        noName.removeExtra(EXTRA + "FILENAME");
        // Without a file name the reply is a plain ERROR, not a PLAYLIST_NOT_LOADED status.
        assertEquals("ERROR:ERROR_LOADING", request(noName));
    }

    @Test
    public void savingNeedsAPlaylistAndAName() throws Exception {
        Audio496887_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR:ERROR_SAVING", request(save(FILE)));
        Audio496887_PlaylistManager.setCurrentPlaylist(playlist(1));
        // A null name (no extra at all) and an empty name are both refused while a playlist
        // exists.
        assertEquals("ERROR:ERROR_SAVING", request(save(null)));
        assertEquals("ERROR:ERROR_SAVING", request(save("")));
        // None of the three refused saves wrote the file.
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
        assertEquals("PLAYLIST_SAVED", request(save(FILE)));
        // After a successful save, readStatus on the app reports SAVED.
        assertEquals(PlaylistStatus.SAVED, Audio496887_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void aFeedThatCannotBeFetchedIsAnExpandingError() throws Exception {
        // A seed playlist with no tracks; the check at 85 proves a failed expansion leaves this
        // exact object current.
        Playlist seed = new Playlist.PlaylistExpander("Audio496887/playlist_1", null).build();
        Audio496887_PlaylistManager.setCurrentPlaylist(seed);
        // The podcast entry of these arrays is a bare file name, which no feed can be fetched from.
        assertEquals("ERROR:ERROR_EXPANDING", request(PlaylistJobsTest.expandIntent(host.app, R.array.Audio496787_track_files, R.array.Audio496887_track_types)));
        assertSame(seed, Audio496887_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(host.app.getFilesDir(), FILE).exists());
        // A feed missing on the host, and a file there that is no feed.
        for (String url : new String[]{"http://localhost:8765/missing.xml", "http://localhost:8765/remote.wav"}) {
            // For a podcast entry whose feed fails, build returns null rather than a partial
            // playlist.
            assertNull(url, new Playlist.PlaylistExpander("x", null)
                    .addTracks(new String[]{url}, null, null, new String[]{"podcast"}).build());
        }
    }

    @Test
    public void nextAndPreviousAtBothEndsFollowTheRepeatMode() {
        Playlist p = playlist(3);
        // A new playlist sits before its first track, so a manual next lands on index 0.
        assertTrue(p.next(Playlist.AdvanceTrigger.MANUAL));
        assertEquals(0, p.getCurrentIndex());
        p.setCurrentIndex(-1);
        // From index -1, previous wraps to the last track: with three tracks that is 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            p.repeatMode = mode;
            boolean all = mode == Playlist.RepeatMode.ALL_TRACKS;
            p.setCurrentIndex(2);
            // A manual next at the end wraps to 0 only in ALL_TRACKS. In the other modes it
            // returns false and stays on 2, and manual previous at 0 behaves the same way.
            assertEquals(mode.name(), all, p.next(Playlist.AdvanceTrigger.MANUAL));
            assertEquals(mode.name(), all ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(0);
            assertEquals(mode.name(), all, p.previous());
            assertEquals(mode.name(), all ? 2 : 0, p.getCurrentIndex());
            p.setCurrentIndex(2);
            // At the end of the list, TRACK_END succeeds in every mode except OFF. Only ALL_TRACKS
            // moves to 0; ONE_TRACK stays on 2 and replays it.
            assertEquals(mode.name(), mode != Playlist.RepeatMode.OFF, p.next(Playlist.AdvanceTrigger.TRACK_END));
            assertEquals(mode.name(), all ? 0 : 2, p.getCurrentIndex());
            p.setCurrentIndex(1);
            assertTrue(p.next(Playlist.AdvanceTrigger.TRACK_END));
            // From the middle, a track end keeps index 1 in ONE_TRACK and moves on to 2 in every
            // other mode.
            assertEquals(mode.name(), mode == Playlist.RepeatMode.ONE_TRACK ? 1 : 2, p.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsEveryTrackOnce() {
        Playlist p = playlist(20);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        for (int round = 0; round < 3; round++) {
            p.setCurrentIndex(5);
            p.shuffle();
            // Shuffling leaves the current index unchanged: track 5 stays current.
            assertEquals(5, p.getCurrentIndex());
            p.repeatMode = Playlist.RepeatMode.OFF;
            p.setCurrentIndex(-1);
            List<Integer> order = new ArrayList<>();
            // The bound on step ends the loop after at most 21 calls even if next never returns
            // false.
            for (int step = 0; step <= 20 && p.next(Playlist.AdvanceTrigger.MANUAL); step++) {
                order.add(p.getCurrentIndex());
            }
            assertEquals(20, order.size());
            // Twenty steps that hit twenty distinct indexes: the shuffled order visits each track
            // exactly once.
            assertEquals(20, new HashSet<>(order).size());
            // Walking back from the last position, previous must retrace the same shuffled order,
            // from entry 18 down to entry 0.
            for (int i = 18; i >= 0; i--) {
                assertTrue(p.previous());
                assertEquals((int) order.get(i), p.getCurrentIndex());
            }
            // With repeat OFF, previous fails at the first track of the shuffled order.
            assertFalse(p.previous());
            p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            assertTrue(p.previous());
            // With ALL_TRACKS, previous wraps to the last shuffled entry and next wraps back to
            // the first.
            assertEquals((int) order.get(19), p.getCurrentIndex());
            assertTrue(p.next(Playlist.AdvanceTrigger.MANUAL));
            assertEquals((int) order.get(0), p.getCurrentIndex());
        }
    }

    /**
     * Builds a playlist of size tracks named track0.wav, track1.wav and so on, with no titles,
     * descriptions or types.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".wav";
        }
        return new Playlist.PlaylistExpander("Audio496887/playlist_1", null).addTracks(files, null, null, null).build();
    }

    /**
     * Saves a one-track playlist through PlaylistFile, then rewrites only savedTimeMillis in the
     * JSON, so each test can set the file's age.
     */
    private void saveFile(long savedTimeMillis) throws Exception {
        Playlist p = new Playlist.PlaylistExpander("Audio496887/playlist_1", null)
                .addTracks(new String[]{"sample_one.wav"}, new String[]{"Saved Track"}, null, null).build();
        new Playlist.PlaylistFile(p).save(host.app, FILE);
        File file = new File(host.app.getFilesDir(), FILE);
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Files.write(file.toPath(), json.put("savedTimeMillis", savedTimeMillis).toString().getBytes(StandardCharsets.UTF_8));
    }

    private Intent load(Long maxAgeMillis) {
        Intent intent = new Intent(M8 + "action.LOAD", null, host.app, Audio496887_PlaylistManager.class).putExtra(EXTRA + "FILENAME", FILE);
        // A null argument leaves the max-age extra out, so the manager's default applies.
        // longValue makes the extra a long.
        return (maxAgeMillis != null) ? intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAgeMillis.longValue()) : intent;
    }

    private Intent save(String filename) {
        Intent intent = new Intent(M8 + "action.SAVE", null, host.app, Audio496887_PlaylistManager.class);
        // A null name leaves the FILENAME extra out altogether.
        return (filename != null) ? intent.putExtra(EXTRA + "FILENAME", filename) : intent;
    }

    /** Sends one request to the manager and returns its answer. */
    private String request(Intent intent) throws Exception {
        // The count is taken before the intent is sent, so the reply read at 181 is the first one
        // this request produced, even if more arrive later.
        final int before = seen.size();
        host.app.startService(intent);
        PlaylistJobsTest.await(host, () -> seen.size() > before);
        return seen.get(before);
    }
}
