/*
 * Robolectric tests of the track context menu jobs on both screens. Group 6 opens an info dialog:
 * a progress dialog shows while the track is looked up, and for the live stream the host's /7.html
 * status is read. Groups 1 to 3 set a ringtone, notification or alarm sound through
 * SetRingtoneService, which answers with local broadcasts and rows in host.media. Group 4 shares a
 * track. The file also tests StreamInfoTask.parse and the storage permission flow. loaded waits
 * for a screen's list, infoDialog waits for the info dialog, and statusHost serves a local
 * HttpServer that answers 404 after a delay and counts requests for /7.html.
 */
package id.pritafen.lagusedihlengkap;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The track context menu's info, sound and share jobs and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoJobsTest {
    /**
     * The platform line separator, which the dialogs use between their lines of text.
     */
    private static final String EOL = System.getProperty("line.separator");
    /**
     * Prefix for SetRingtoneService's extras and for its reply actions.
     */
    private static final String SET = "id.pritafen.lagusedihlengkap.SetRingtoneService.";

    @Test
    public void liveStreamInfoShowsItsShoutcastStatus() throws Exception {
        AndroidHost host = new AndroidHost();
        Audio496787 activity = loaded(host, Robolectric.buildActivity(Audio496787.class).setup());
        // Group 6 is info; position 3 is the live stream.
        activity.onContextItemSelected(item(6, 3));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        Dialog info = infoDialog(host);
        // Once the info dialog shows, nothing is registered under dialog id 3.
        assertNull(shadowOf(activity).getDialogById(3));
        // Reads the status page itself, strips its tags and splits it into at most 7 fields, so
        // the song title keeps its commas. In parse's order, f[0] is current listeners, f[2] peak
        // listeners and f[4] unique listeners.
        String[] f = read("http://localhost:8765/7.html").replaceAll("<[^>]*>", "").split(",", 7);
        // The title text is the item's title, a blank line, then the stream's song title.
        assertEquals("Stub Radio" + EOL + EOL + "Stub Radio, Live", text(info, R.id.title_text));
        assertEquals("Stream is online" + EOL + "Listeners: " + f[0] + " (" + f[4] + " unique)" + EOL
                + "Peak listeners: " + f[2] + EOL + "Max listeners: 32" + EOL + "Bitrate: 128 kbps",
                text(info, R.id.shoutcast_text));
        assertEquals("Live radio stream", text(info, R.id.description_text));
    }

    @Test
    public void fileInfoShowsItsTitleAndDescription() throws Exception {
        AndroidHost host = new AndroidHost();
        // A remote file on one screen, a bundled one on the other.
        loaded(host, Robolectric.buildActivity(Audio496787.class).setup()).onContextItemSelected(item(6, 2));
        Dialog info = infoDialog(host);
        assertEquals("Far Away", text(info, R.id.title_text));
        assertEquals("A track from the web", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        loaded(host, Robolectric.buildActivity(Audio496887.class).setup()).onContextItemSelected(item(6, 2));
        info = infoDialog(host);
        assertEquals("Quiet Morning", text(info, R.id.title_text));
        assertEquals("A short bundled track", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheTask() throws Exception {
        AndroidHost host = new AndroidHost();
        AtomicInteger asked = new AtomicInteger();
        // A 1.5 s delay keeps the task running when the dialog is cancelled; run(2500) then
        // outlasts the delay.
        HttpServer slowHost = statusHost(asked, 1500);
        try {
            Audio496787 activity = loaded(host, Robolectric.buildActivity(Audio496787.class).setup());
            streamItem(activity).uri = "http://127.0.0.1:" + slowHost.getAddress().getPort() + "/";
            activity.onContextItemSelected(item(6, 3));
            // The task is captured before the cancel, because the field is cleared afterwards, as
            // 681 checks.
            TrackInfoTask task = activity.getTrackInfoTask;
            ShadowDialog.getLatestDialog().cancel();
            host.run(2500);
            assertTrue(task.isCancelled());
            assertNull(activity.getTrackInfoTask);
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(activity.showingTrackInfo);
        } finally {
            slowHost.stop(0);
        }
    }

    @Test
    public void infoDialogComesBackAfterRotation() throws Exception {
        AndroidHost host = new AndroidHost();
        ActivityController<Audio496787> controller = Robolectric.buildActivity(Audio496787.class).setup();
        loaded(host, controller).onContextItemSelected(item(6, 3));
        // Robolectric's showDialog keeps no managed dialogs, so the framework's restore of the
        // showing dialog (create, prepare, show) is played here by showDialog on the new screen.
        controller.recreate();
        // Dialog id 3 on the recreated screen brings the info back with the same title.
        controller.get().showDialog(3);
        Dialog info = infoDialog(host);
        String title = "Stub Radio" + EOL + EOL + "Stub Radio, Live";
        assertEquals(title, text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        controller.recreate();
        // After a second recreate, id 2 must also show the same title and the same status text as
        // before.
        controller.get().showDialog(2);
        info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(title, text(info, R.id.title_text));
        assertEquals(status, text(info, R.id.shoutcast_text));
        // The other screen, whose playlist is not back yet when the dialog is prepared.
        ActivityController<Audio496887> other = Robolectric.buildActivity(Audio496887.class).setup();
        loaded(host, other).onContextItemSelected(item(6, 2));
        other.recreate();
        // The other screen's info dialog shows the right track even though its playlist is still
        // being restored.
        other.get().showDialog(3);
        assertEquals("Quiet Morning", text(infoDialog(host), R.id.title_text));
    }

    @Test
    public void unreadableStreamStatusShowsPlainInfoAndIsAskedOnce() throws Exception {
        AndroidHost host = new AndroidHost();
        AtomicInteger asked = new AtomicInteger();
        // No delay: every request gets an immediate 404, so the status can never be read.
        HttpServer badHost = statusHost(asked, 0);
        try {
            Audio496787 activity = loaded(host, Robolectric.buildActivity(Audio496787.class).setup());
            AudioItem stream = streamItem(activity);
            stream.uri = "http://127.0.0.1:" + badHost.getAddress().getPort() + "/live";
            for (int i = 0; i < 2; i++) {
                activity.onContextItemSelected(item(6, 3));
                Dialog info = infoDialog(host);
                assertEquals("Stub Radio", text(info, R.id.title_text));
                assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
                // lastBadHtml holds the stream address whose status page failed.
                assertEquals(stream.uri, activity.lastBadHtml);
                info.dismiss();
            }
            // Two openings, but only one request for /7.html: the second opening does not ask
            // again.
            assertEquals(1, asked.get());
        } finally {
            badHost.stop(0);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundAreSet() throws Exception {
        AndroidHost host = new AndroidHost();
        // Mounts storage and grants the storage permission so every sound job can run.
        allowSounds(host);
        AndroidHost.MediaStoreRows media = host.media;
        // The receiver is registered before any job starts, so no reply is missed.
        List<String> replies = replies(host);
        Audio496787 activity = loaded(host, Robolectric.buildActivity(Audio496787.class).setup());
        Audio496887 other = loaded(host, Robolectric.buildActivity(Audio496887.class).setup());
        // Group 1 ringtone of a bundled track, 2 notification sound of a remote one, 3 alarm sound
        // of a podcast episode on the other screen.
        Object[][] cases = {{activity, 1, 0, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "sample_one.wav"},
                {activity, 2, 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "remote.wav"},
                {other, 3, 0, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, "episode1.wav"}};
        for (Object[] c : cases) {
            // Clearing first makes awaitReply wait for this case's own reply.
            replies.clear();
            ((Activity) c[0]).onContextItemSelected(item((Integer) c[1], (Integer) c[2]));
            awaitReply(host, replies);
            assertEquals(Arrays.asList(SET + "RINGTONE_SET"), replies);
            String name = (String) c[5];
            File copy = new File(Environment.getExternalStoragePublicDirectory((String) c[4]), name);
            File original = new File(name.startsWith("sample") ? "src/main/assets" : "stubs/files", name);
            // The copy in the public directory must match the source file byte for byte: assets
            // for the sample track, stubs/files for the others.
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(copy.toPath()));
            // The row is found through the default sound URI now set for that type.
            ContentValues row = media.rows.get(RingtoneManager.getActualDefaultRingtoneUri(host.app, (Integer) c[3]));
            assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            // RingtoneManager's types are 1 for ringtone, 2 for notification and 4 for alarm; only
            // the flag matching the type may be true.
            assertEquals(Arrays.asList(c[3].equals(1), c[3].equals(2), c[3].equals(4)), Arrays.asList(
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION),
                    row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
        }
        // Setting the same track again replaces its row.
        replies.clear();
        activity.onContextItemSelected(item(1, 0));
        awaitReply(host, replies);
        // Setting sample_one.wav as ringtone again still leaves 3 rows, not 4.
        assertEquals(3, media.rows.size());
        // A track it cannot read (a missing asset) is answered with ERROR.
        replies.clear();
        // The service is started directly with an item whose asset does not exist.
        Intent missing = new Intent(host.app, SetRingtoneService.class);
        missing.putExtra(SET + "AUDIO_ITEM", new AudioItem("missing.wav", "Gone", "", AudioItem.TrackType.AUDIO));
        missing.putExtra(SET + "RINGTONE_TYPE", RingtoneManager.TYPE_ALARM);
        host.app.startService(missing);
        awaitReply(host, replies);
        assertEquals(Arrays.asList(SET + "ERROR"), replies);
    }

    @Test
    public void liveStreamPhoneWithoutTelephonyAndUnmountedStorageGiveToasts() throws Exception {
        AndroidHost host = new AndroidHost();
        allowSounds(host);
        Audio496787 activity = loaded(host, Robolectric.buildActivity(Audio496787.class).setup());
        // Alarm on the live stream (group 3, position 3) is refused with a toast.
        activity.onContextItemSelected(item(3, 3));
        assertEquals("A live stream cannot be set as alarm sound", ShadowToast.getTextOfLatestToast());
        // A device without a phone type is refused for ringtones.
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(item(1, 0));
        assertEquals("Ringtones cannot be set on a Wi-Fi only device", ShadowToast.getTextOfLatestToast());
        // Unmounted storage refuses the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        activity.onContextItemSelected(item(2, 0));
        assertEquals("No external storage to save the notification sound", ShadowToast.getTextOfLatestToast());
        host.run(100);
        // None of the three refusals started SetRingtoneService.
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void shareSendsTheTrackText() throws Exception {
        AndroidHost host = new AndroidHost();
        Audio496787 activity = loaded(host, Robolectric.buildActivity(Audio496787.class).setup());
        activity.onContextItemSelected(item(4, 2));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        // The share text is the title followed by the track's address, sent as plain text.
        assertEquals("Listening to Far Away http://localhost:8765/remote.wav", sent.getStringExtra(Intent.EXTRA_TEXT));
        Audio496887 other = loaded(host, Robolectric.buildActivity(Audio496887.class).setup());
        other.onContextItemSelected(item(4, 1));
        assertEquals("Listening to Episode 2 http://localhost:8765/episode2.wav", shadowOf(other).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void statusLineParsing() {
        // The body holds current listeners, status, peak, max, unique and bitrate, then the song
        // title. The title keeps its commas, and &amp; is decoded to &.
        StreamInfo info = StreamInfoTask.parse("<html><body>3,1,7,32,5,128,Artist, Title &amp; More</body></html>");
        assertEquals(Arrays.asList(3, 1, 7, 32, 5, 128), Arrays.asList(info.currentListeners, info.streamStatus,
                info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
        assertEquals("Artist, Title & More", info.getSongTitle());
        // An empty title field parses to "", not null.
        assertEquals("", StreamInfoTask.parse("<html><body>0,0,0,32,0,64,</body></html>").getSongTitle());
        // Fewer than six numbers, a field that is not a number, or a body that is not HTML all
        // give null.
        assertNull(StreamInfoTask.parse("<html><body>3,1,7,32</body></html>"));
        assertNull(StreamInfoTask.parse("<html><body>3,x,7,32,5,128,Song</body></html>"));
        assertNull(StreamInfoTask.parse("ICY 200 OK"));
    }

    @Test
    public void refusedStoragePermissionSetsNothing() throws Exception {
        AndroidHost host = new AndroidHost();
        allowSounds(host);
        // With the permission denied, group 2 asks for it, using request code 2, the group number.
        shadowOf(host.app).denyPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        Audio496787 activity = loaded(host, Robolectric.buildActivity(Audio496787.class).setup());
        activity.onContextItemSelected(item(2, 0));
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(activity, 2, PackageManager.PERMISSION_DENIED);
        // A second attempt is interrupted by a cancelled result with no data, and nothing starts.
        activity.onContextItemSelected(item(2, 0));
        // An interrupted request answers with no results.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", 2, Activity.RESULT_CANCELED, null);
        host.run(100);
        assertNull(shadowOf(host.app).getNextStartedService());
        activity.onContextItemSelected(item(2, 0));
        // Only a granted answer starts the service, with the notification type.
        answerPermission(activity, 2, PackageManager.PERMISSION_GRANTED);
        Intent start = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), start.getComponent().getClassName());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, start.getIntExtra(SET + "RINGTONE_TYPE", 0));
    }

    /** The framework's answer to a permission request, as the activity receives it. */
    private static void answerPermission(Activity activity, int requestCode, int result) {
        Intent data = new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES",
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        // Goes through the same dispatch path that the activity uses for real permission results.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    private static RoboMenuItem item(int group, int index) {
        // The menu item's id is the list position and its group selects the job.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    private static <T extends AppCompatActivity> T loaded(AndroidHost host, ActivityController<T> controller) throws Exception {
        final T activity = controller.get();
        // Waits up to 15 s of host time for the screen's list to fill.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        }, 15000));
        return activity;
    }

    private static AudioItem streamItem(Activity activity) {
        // Position 3 of the Songs list is the live stream, Stub Radio.
        return ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(3);
    }

    /** Waits for the info dialog (an AlertDialog, not the progress one) to show. */
    private static Dialog infoDialog(AndroidHost host) throws Exception {
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Dialog dialog = ShadowDialog.getLatestDialog();
                // The progress dialog shows first, so it is skipped until the info dialog replaces
                // it as the latest dialog.
                return dialog != null && !(dialog instanceof ProgressDialog) && dialog.isShowing();
            }
        }, 10000));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Storage mounted and the storage permission granted; write-settings is allowed by default. */
    private static void allowSounds(AndroidHost host) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    private static List<String> replies(AndroidHost host) {
        final List<String> replies = new ArrayList<>();
        IntentFilter filter = new IntentFilter(SET + "RINGTONE_SET");
        filter.addAction(SET + "ERROR");
        // CATEGORY_DEFAULT is added so the filter matches replies sent with that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);
        return replies;
    }

    private static void awaitReply(AndroidHost host, final List<String> replies) throws Exception {
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !replies.isEmpty();
            }
        }, 10000));
    }

    /** A stream host whose /7.html is missing (404) after the given delay; it counts the requests. */
    private static HttpServer statusHost(final AtomicInteger asked, final long delayMillis) throws IOException {
        // Port 0 takes any free port; tests read the actual port from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if ("/7.html".equals(exchange.getRequestURI().getPath())) {
                    asked.incrementAndGet();
                }
                try {
                    // The delay runs on the server's thread before the reply is sent.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static String read(String url) throws IOException {
        // The \A delimiter makes the whole response a single token.
        return new Scanner(new URL(url).openStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
