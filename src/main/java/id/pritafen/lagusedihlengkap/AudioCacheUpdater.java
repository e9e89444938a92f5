/*
 * IntentService that marks one downloaded track in a named cache list file and writes the file. It
 * prefers the map AudioCacheService still publishes for that name, then the file, then a new empty
 * map, sets the entry's path, cached flag and DOWNLOADED status, saves, and replies SAVED or ERROR
 * with all of the request's extras attached.
 */
package id.pritafen.lagusedihlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Records a download in a cache list file other than AudioCacheService's current one, and saves
 * that file. The request carries the downloader's extras, so every reply echoes them all (KEY,
 * PATH and the AUTOPLAY extras, which the service reads back).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "id.pritafen.lagusedihlengkap.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "id.pritafen.lagusedihlengkap.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_PREFIX = "id.pritafen.lagusedihlengkap.extra.";
    private static final String EXTRA_AUDIO_CACHE_FILENAME = EXTRA_PREFIX + "AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = EXTRA_PREFIX + "KEY";
    private static final String EXTRA_PATH = EXTRA_PREFIX + "PATH";
    /**
     * Apart from AudioCacheSaver's, so one finishing does not remove the other's notification.
     */
    private static final int NOTIFICATION_ID = 0xCAC2;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.initDirectory(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, see AudioCacheSaver
        AudioCacheSaver.showNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String result = "ERROR";
        // Any other action is answered ERROR without reading or writing a file.
        if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            String key = intent.getStringExtra(EXTRA_KEY);
            try {
                // A map the service still holds for that file is newer than the file
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                if (map == null) {
                    try {
                        // Any other read failure escapes to the outer catch and the request is
                        // answered ERROR.
                        map = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        // A file that does not exist yet starts as an empty list, so the first
                        // download for it creates the file.
                        map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    }
                }
                // The path is set before setCached, so the entry already carries its file when
                // setCached moves it to the newest position and evicts older downloads.
                map.setPath(key, intent.getStringExtra(EXTRA_PATH));
                map.setCached(key, true);
                map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                // Writes the same map the service holds when one was published, so the service's
                // copy and the file agree.
                map.save(this, filename);
                result = "SAVED";
            } catch (Exception e) {
                // Answered as ERROR
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every extra of the request, so receivers get the key, path and any other extras
        // the downloader set.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // Removes this service's notification once the request is answered.
        stopForeground(true);
    }
}
