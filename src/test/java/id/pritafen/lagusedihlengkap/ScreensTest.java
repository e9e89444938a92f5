/*
 * Checks that each screen's list shows its sample tracks in order. titles polls the host until the
 * RecyclerView has a non-empty adapter, then reads each item's title through PlaylistAdapter.
 * ScreenChromeTest reuses titles as a wait for the podcast list to load.
 */
package id.pritafen.lagusedihlengkap;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Each screen opens and lists its sample tracks. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void eachScreenListsItsSampleTracks() throws Exception {
        AndroidHost host = new AndroidHost();
        // The fourth entry, Stub Radio at position 3, is the live stream that the track-info tests
        // open.
        assertEquals(Arrays.asList("Quiet Morning", "Empty Room", "Far Away", "Stub Radio"),
                titles(host, Robolectric.buildActivity(Audio496787.class).setup().get()));
        // The podcast entry is expanded into its two episodes by the playlist manager.
        assertEquals(Arrays.asList("Episode 1", "Episode 2", "Quiet Morning"),
                titles(host, Robolectric.buildActivity(Audio496887.class).setup().get()));
    }

    static List<String> titles(AndroidHost host, AppCompatActivity activity) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // Fails the test if no items appear within 15 s of host time.
        assertTrue(host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        }, 15000));
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Reads titles from the adapter's items, not from the views, so rows outside the
            // screen are counted too.
            titles.add(adapter.getItem(i).title);
        }
        return titles;
    }
}
