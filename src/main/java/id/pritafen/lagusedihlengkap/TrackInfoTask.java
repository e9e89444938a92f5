/*
 * Holds the delivery step shared by the info loaders. Subclasses supply doInBackground, and this
 * class passes the resulting StreamInfo, null included, to the listener on the main thread.
 */
package id.pritafen.lagusedihlengkap;

import android.os.AsyncTask;

/**
 * Base of the track info loaders. The result is delivered in onPostExecute, so a task cancelled
 * with cancel(true) never calls its listener (onCancelled runs instead).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, StreamInfo> {

    interface Listener {
        void onTrackInfo(StreamInfo info);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        // With no listener the result is dropped.
        if (this.listener != null) {
            this.listener.onTrackInfo(info);
        }
    }
}
