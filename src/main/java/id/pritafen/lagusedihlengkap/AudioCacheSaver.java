/*
 * IntentService that writes the map AudioCacheService published under a file name to that file and
 * replies with a local broadcast ending in SAVED or ERROR, carrying the file name. It enters the
 * foreground as soon as a request arrives and leaves it after each request is answered.
 * showNotification is also used by AudioCacheUpdater.
 */
package id.pritafen.lagusedihlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService published under a file name to that file. The service passes
 * only the name; the map is taken from AudioCacheService.getCacheMap.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST_PREFIX = "id.pritafen.lagusedihlengkap.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "id.pritafen.lagusedihlengkap.extra.FILENAME";
    /**
     * Not R.id.audio_download_notification: that one is AudioCacheService's, which this must not
     * replace or remove.
     */
    private static final int NOTIFICATION_ID = 0xCAC1;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheMap.initDirectory(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so this goes to the foreground at once, not when
        // the queued request gets its turn.
        showNotification(this, NOTIFICATION_ID);
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Answers exactly once per request: the service blocks a repeat save of a name until then.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Null when the service has published no map under this name, which is answered as ERROR
        // without touching the file.
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                // save holds the map's lock, so changes made on other threads wait until the whole
                // list is written.
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // Answered as ERROR
            }
        }
        Intent reply = new Intent(BROADCAST_PREFIX + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // true also removes the notification once this request is answered.
        stopForeground(true);
    }

    /**
     * Shared with AudioCacheUpdater, the other helper started with startForegroundService. The
     * channel "audio_cache" is created by AudioCacheService, which starts both.
     */
    static void showNotification(Service service, int id) {
        // startForeground must be called with a notification whose channel exists on API 26 and
        // later; the channel id here must match the one AudioCacheService creates.
        service.startForeground(id, new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }
}
