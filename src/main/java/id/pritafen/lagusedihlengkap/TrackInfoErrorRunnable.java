/*
 * A Runnable for a failed track-info fetch: when run, it shows the unable_to_get_track_info text
 * as a long toast over the owner.
 */
package id.pritafen.lagusedihlengkap;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Audio496887 owner;

    TrackInfoErrorRunnable(Audio496887 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Dismisses dialog 3 first.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
