/*
 * Robolectric tests of the visible parts shared by both screens, Audio496787 ("Songs") and
 * Audio496887 ("Podcast"): action bar title, control colours taken from the toolbar theme, the
 * share text, the go-to-current toast, the permission dialogs of the track context menu, and the
 * time labels. Every test builds an AndroidHost before any activity. The click and answer helpers
 * idle the main looper afterwards, so work posted by a tap runs before the next assertion. playing
 * and playAndWait poll the host until AudioService reports playback, and assertTimesAndBlinking
 * uses host.advance to move the clock and check the labels.
 */
package id.pritafen.lagusedihlengkap;

import android.app.AppOpsManager;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screens' action bar, control colours, share, go-to toast, permission dialogs and time labels. */
@RunWith(RobolectricTestRunner.class)
public class ScreenChromeTest {

    @Test
    public void eachScreenShowsItsOwnTitleWithoutUp() throws Exception {
        // The host is built first even though the test never uses it; the activities are created
        // after it.
        new AndroidHost();
        assertTitle(Robolectric.buildActivity(Audio496787.class).setup().get(), "Songs");
        assertTitle(Robolectric.buildActivity(Audio496887.class).setup().get(), "Podcast");
    }

    @Test
    public void controlsTakeTheToolbarColoursAndIndicatorsTheirState() throws Exception {
        AndroidHost host = new AndroidHost();
        assertControlColours(host, Robolectric.buildActivity(Audio496787.class).setup().get());
        assertControlColours(host, Robolectric.buildActivity(Audio496887.class).setup().get());
    }

    @Test
    public void shareSendsWhatPlaysElseTheListsTrackElseTheAppName() throws Exception {
        AndroidHost host = new AndroidHost();
        // A restored screen does not auto-play, and before onStart it has no service.
        ActivityController<Audio496787> songs = Robolectric.buildActivity(Audio496787.class).create(new Bundle());
        // Before any track is chosen, and with no service yet, the share text falls back to the
        // app name.
        assertEquals("Listening to Audio Player", share(songs.get()));
        click(songs.get(), R.id.next);
        // After next picks the list's first track, share uses that track's title.
        assertEquals("Listening to Quiet Morning", share(songs.get()));

        // The other screen's first track plays, not this list's current one.
        Robolectric.buildActivity(Audio496887.class).setup();
        playing(host);
        // Starting the Songs screen now connects it to the service, which is already playing the
        // Podcast screen's first episode; run(200) gives that time to happen.
        songs.start().postCreate(null).resume();
        host.run(200);
        assertEquals("Listening to Episode 1 http://localhost:8765/episode1.wav", share(songs.get()));
    }

    @Test
    public void goToCurrentTrackShowsItsToast() throws Exception {
        new AndroidHost();
        for (Activity activity : new Activity[]{Robolectric.buildActivity(Audio496787.class).setup().get(),
                Robolectric.buildActivity(Audio496887.class).setup().get()}) {
            // Clearing toasts ensures the assertion reads the toast shown by this activity.
            ShadowToast.reset();
            assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track)));
            assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void permissionDialogsAskAndActOnTheAnswer() throws Exception {
        new AndroidHost();
        assertPermissionDialogs(Robolectric.buildActivity(Audio496787.class).setup().get());
        assertPermissionDialogs(Robolectric.buildActivity(Audio496887.class).setup().get());
    }

    @Test
    public void timeLabelsReadMinutesAndSecondsAndCurrentTimeBlinksWhilePaused() throws Exception {
        AndroidHost host = new AndroidHost();
        assertTimesAndBlinking(host, Robolectric.buildActivity(Audio496787.class).setup().get());
        Audio496887 podcast = Robolectric.buildActivity(Audio496887.class).setup().get();
        // Waits for the podcast list to load before playback is started.
        ScreensTest.titles(host, podcast);
        assertTimesAndBlinking(host, podcast);
    }

    private static void assertPermissionDialogs(Activity activity) {
        ShadowActivity shadow = shadowOf(activity);
        // Makes the storage permission ask for a rationale, so the storage dialog appears instead
        // of a direct request.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE", true);

        // Write settings, OK: the settings screen opens for result 50; coming back with the right
        // granted goes on to the storage rationale, whose OK requests the permission.
        setCanWrite(activity, false);
        // Context group 1 sets a ringtone. With write-settings denied, it first shows the
        // system-settings dialog.
        activity.onContextItemSelected(contextItem(1, 0));
        answer("Permission to change system settings is needed to set the sound.", DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        assertEquals(50, settings.requestCode);
        setCanWrite(activity, true);
        // Result code 50 resumes the pending job once the right is granted, which leads on to the
        // storage rationale.
        shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
        answer("Storage access is needed to save the track.", DialogInterface.BUTTON_POSITIVE);
        // The permission request carries the context group as its request code, here 1.
        assertEquals(1, shadow.getNextStartedActivityForResult().requestCode);
        assertArrayEquals(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                shadow.getLastRequestedPermission().requestedPermissions);

        // Cancel on either dialog drops the request: a later result 50 resumes nothing.
        setCanWrite(activity, false);
        activity.onContextItemSelected(contextItem(2, 0));
        AlertDialog cancelled = answer("Permission to change system settings is needed to set the sound.",
                DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the settings dialog starts no activity, and the later result 50 opens no new
        // dialog: the latest dialog is still the cancelled one.
        assertNull(shadow.getNextStartedActivityForResult());
        setCanWrite(activity, true);
        shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
        assertSame(cancelled, ShadowDialog.getLatestDialog());

        // Write-settings is already allowed here, so group 3 goes straight to the storage
        // rationale, and cancelling it also drops the job.
        activity.onContextItemSelected(contextItem(3, 0));
        cancelled = answer("Storage access is needed to save the track.", DialogInterface.BUTTON_NEGATIVE);
        shadow.callOnActivityResult(50, Activity.RESULT_OK, null);
        assertSame(cancelled, ShadowDialog.getLatestDialog());
        assertNull(shadow.getNextStartedActivityForResult());
    }

    private static void assertTimesAndBlinking(AndroidHost host, Activity activity) throws Exception {
        host.run(300);
        final AudioService service = playAndWait(host, activity);
        final TextView total = (TextView) activity.findViewById(R.id.time_total);
        final TextView current = (TextView) activity.findViewById(R.id.time_current);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The total label reads 0:03 once the track is loaded; the wait allows up to 10 s.
                return "0:03".contentEquals(total.getText());
            }
        }, 10000));
        host.advance(Duration.ofMillis(1200));
        click(activity, R.id.pause);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPaused();
            }
        }, 10000));
        // Pausing 1.2 s in shows 0:01: the label drops the fraction of a second.
        assertEquals("0:01", current.getText().toString());

        // While paused, the current-time label starts visible and flips every 500 ms.
        for (int visibility : new int[]{View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE}) {
            assertEquals(visibility, current.getVisibility());
            host.advance(Duration.ofMillis(500));
        }
        playAndWait(host, activity);
        host.advance(Duration.ofMillis(1000));
        // Playing again leaves the label visible one second later.
        assertEquals(View.VISIBLE, current.getVisibility());
    }

    private static void assertTitle(AppCompatActivity activity, String title) {
        ActionBar bar = activity.getSupportActionBar();
        assertEquals(title, bar.getTitle().toString());
        // The DISPLAY_HOME_AS_UP bit must be clear, so no Up arrow shows.
        assertEquals(0, bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    private static void assertControlColours(AndroidHost host, Activity activity) throws Exception {
        // Lets the screen settle before its colours are read.
        host.run(300);
        TypedValue theme = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.toolbar_theme, theme, true);
        // toolbar_theme resolves to a style resource. Applying it to a fresh theme yields the
        // toolbar's primary, text and secondary text colours, with 0 for any that is missing.
        TypedArray colours = activity.getResources().newTheme().obtainStyledAttributes(theme.resourceId,
                new int[]{R.attr.colorPrimary, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary});
        int background = colours.getColor(0, 0);
        int content = colours.getColor(1, 0);
        int secondary = colours.getColor(2, 0);
        colours.recycle();

        assertEquals(background, ((ColorDrawable) activity.findViewById(R.id.music_controls).getBackground()).getColor());
        // The play icon and the track title take the toolbar's text colour. The icon gets it as a
        // SRC_IN tint, so its shape keeps the colour.
        PorterDuffColorFilter contentFilter = new PorterDuffColorFilter(content, PorterDuff.Mode.SRC_IN);
        assertEquals(contentFilter, ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        assertEquals(content, ((TextView) activity.findViewById(R.id.track_title)).getCurrentTextColor());
        PorterDuffColorFilter offFilter = new PorterDuffColorFilter(secondary, PorterDuff.Mode.SRC_IN);
        // Shuffle has two states and repeat has three; each cycle has exactly one off state.
        assertTintsFollowState(activity, R.id.indicator_shuffle, 2, contentFilter, offFilter);
        assertTintsFollowState(activity, R.id.indicator_repeat, 3, contentFilter, offFilter);
    }

    /** Taps through every state (so the screen ends as it began): only the off state keeps the secondary tint. */
    private static void assertTintsFollowState(Activity activity, int id, int states, ColorFilter on, ColorFilter off) {
        ImageView indicator = (ImageView) activity.findViewById(id);
        int offCount = 0;
        for (int i = 0; i < states; i++) {
            ColorFilter before = indicator.getColorFilter();
            click(activity, id);
            // When a tap lands on off, the state before it must have been on. Every other tap must
            // leave the on tint, so the cycle contains exactly one off state.
            if (off.equals(indicator.getColorFilter())) {
                offCount++;
                assertEquals(on, before);
            } else {
                assertEquals(on, indicator.getColorFilter());
            }
        }
        assertEquals(1, offCount);
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Idling the main looper runs work the click posted, such as state or tint updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AudioService playAndWait(AndroidHost host, Activity activity) throws Exception {
        click(activity, R.id.play);
        return playing(host);
    }

    /** Waits until the service plays (the first launch of a screen plays its first track). */
    private static AudioService playing(AndroidHost host) throws Exception {
        // Fetches the running AudioService from the host and waits up to 15 s for it to play.
        final AudioService service = host.service(AudioService.class);
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return service.isPlaying();
            }
        }, 15000));
        return service;
    }

    private static String share(Activity activity) {
        // The menu handler must report the item as handled; the share intent is then the next
        // activity started.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.share)));
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static RoboMenuItem contextItem(int group, int position) {
        // The item id is the list position and the group selects the job, as the screens read
        // them.
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private static void setCanWrite(Context context, boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Sets the write-settings app op for this app's uid and package; MODE_ERRORED stands for
        // the right being refused.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), context.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Checks the latest dialog's message and buttons, then presses one. */
    private static AlertDialog answer(String message, int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's message and its OK and Cancel labels are all checked before the chosen
        // button is pressed.
        assertEquals(message, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }
}
