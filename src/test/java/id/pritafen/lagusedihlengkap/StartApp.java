/*
 * Waits for each screen's list to fill, runs the host a little longer, lays the window's decor
 * view out at a fixed 480×800, draws it into a bitmap and writes it as a PNG named after the
 * activity class. It then prints the action bar title, every track's title and description, and
 * the title and time labels. Nothing is asserted; the output is for a person to look at.
 */
package id.pritafen.lagusedihlengkap;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The README's start command: launches each LAUNCHER activity under Robolectric with the host's
 * part played by AndroidHost, saves a screenshot of each screen under target/ and prints what it
 * shows. Left out of the normal test run; run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        show(host, Robolectric.buildActivity(Audio496787.class).setup().get());
        show(host, Robolectric.buildActivity(Audio496887.class).setup().get());
    }

    private static void show(AndroidHost host, final AppCompatActivity activity) throws Exception {
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // The result of runUntil is not checked, so a screen whose list never loads is still drawn
        // and printed. The adapter null check at 560 covers that case.
        host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
            }
        }, 15000);
        // Gives playback and the labels 1.5 s of host time to update before the picture is taken.
        host.run(1500);
        View root = activity.getWindow().getDecorView();
        // The decor view is measured and laid out with exact specs, so the drawing always has the
        // 480×800 size of the bitmap.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream fails if target/
        // does not exist.
        File file = new File("target", activity.getClass().getSimpleName() + ".png");
        FileOutputStream out = new FileOutputStream(file);
        // PNG is lossless, so the quality value 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            System.out.println("  track " + (i + 1) + ": " + item.title + " - " + item.description);
        }
        System.out.println("  status: " + text(activity, R.id.track_title)
                + " [" + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total) + "]");
        System.out.println("  screenshot: " + file.getPath());
    }

    private static String text(Activity activity, int id) {
        TextView view = (TextView) activity.findViewById(id);
        // A missing view prints as an empty string instead of failing.
        return view == null ? "" : String.valueOf(view.getText());
    }
}
