/*
 * Deletes the given paths on a background thread, then hands one combined result to a callback on
 * the main thread; the task holds no state but the callback.
 */
package id.pritafen.lagusedihlengkap;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports once for all of them.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onComplete(boolean success);
    }

    private final DeleteCallback callback;

    FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Starts true, so an empty list of paths reports success. One failed path makes the whole
        // result false, while the loop still tries the rest.
        boolean success = true;
        for (String path : paths) {
            File file = new File(path);
            // A file that is already gone counts as deleted
            success &= file.delete() || !file.exists();
        }
        return success;
    }

    /**
     * Runs on the main thread, where AudioCacheService's callback changes its map and broadcasts.
     */
    @Override
    protected void onPostExecute(Boolean success) {
        this.callback.onComplete(success);
    }
}
