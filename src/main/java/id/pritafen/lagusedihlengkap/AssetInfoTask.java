/*
 * AsyncTask that takes the asset descriptor an activity opened, hands back StreamInfo.empty() and
 * closes the descriptor on every path. Both doInBackground on the worker and onCancelled on the
 * main thread go through the synchronized close(), which nulls the field so a descriptor is closed
 * only once.
 */
package id.pritafen.lagusedihlengkap;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * The info dialog shows a bundled track's own title and description, so this task only releases
 * the descriptor the activity opened for it and gives no stream status.
 */
public final class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private AssetFileDescriptor descriptor;

    AssetInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(AssetFileDescriptor... params) {
        // Stored under the lock so a concurrent onCancelled sees either no descriptor or the one
        // to close.
        synchronized (this) {
            this.descriptor = (params.length > 0) ? params[0] : null;
        }
        try {
            return StreamInfo.empty();
        } finally {
            // In finally, so the descriptor is released even if building the result throws.
            close();
        }
    }

    /**
     * Closes a descriptor still held when the task is cancelled. AsyncTask hands the parameters
     * only to doInBackground, so a task cancelled before it ran never saw its descriptor.
     */
    @Override
    protected void onCancelled() {
        close();
    }

    private synchronized void close() {
        if (this.descriptor != null) {
            try {
                this.descriptor.close();
            } catch (IOException e) {
                // Nothing more to release
            }
            // Cleared so a second close, from cancellation after the work finished, does nothing.
            this.descriptor = null;
        }
    }
}
