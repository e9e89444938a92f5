/*
 * IntentService that reads one cache list file per request and replies with a local broadcast
 * whose action ends in LOADED, FILE_NOT_FOUND or ERROR. A loaded map is published through
 * AudioCacheService.putCacheMap before the reply is sent; on failure nothing is published. Each
 * reply carries the file name and the request's merge flag.
 */
package id.pritafen.lagusedihlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Loads a cache list file into a new map and stores it with AudioCacheService.putCacheMap before
 * answering, because the service takes the map from there when the reply arrives. IntentService,
 * so loads run in request order and each stored map is followed by its own reply.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST_PREFIX = "id.pritafen.lagusedihlengkap.AudioCacheLoader.broadcast.";
    private static final String EXTRA_FILENAME = "id.pritafen.lagusedihlengkap.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "id.pritafen.lagusedihlengkap.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The first load comes when a screen selects its cache file, before any download
        AudioCacheMap.initDirectory(this);
    }

    /**
     * Answers exactly once per request: the service blocks a repeat load of a name until then.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            // putCacheMap runs only when load succeeds; a failed load leaves whatever was
            // published for that name untouched.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (Exception e) {
            result = "ERROR";
        }
        // The outcome is part of the action, so a receiver registers one action per outcome rather
        // than reading an extra.
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        // LocalBroadcastManager requires every category of the intent to be listed in the
        // receiver's filter, so filters for these replies must include the default category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        // The service tells merge loads from plain loads by this, on every reply
        reply.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
