/*
 * Runs on the IntentService worker thread, one intent at a time: reads the track, its asset folder
 * and the sound type from the extras, copies the audio into the matching public folder, replaces
 * any media store row for that path with a new one flagged for that type, and makes the inserted
 * uri the system default. Success or any exception leads to one local broadcast and one toast
 * posted to the main thread.
 */
package id.pritafen.lagusedihlengkap;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track into the shared folder for its sound type, adds it to the media store and makes
 * it the default ringtone, notification or alarm sound. The activity has already checked the
 * track, the storage and the permissions. The activities ignore the RINGTONE_SET and ERROR
 * replies, so the result is also shown here as a toast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and action name with the full class name so they cannot clash with
     * those of other components.
     */
    private static final String PREFIX = "id.pritafen.lagusedihlengkap.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // 1, 2 and 4 are RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays false if setSound throws, so every exception ends in the ERROR reply.
        boolean done = false;
        try {
            done = setSound(item, folder, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(done ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // With this category added, a receiver's filter has to list CATEGORY_DEFAULT for the reply
        // to match it.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
        // The track title fills the message's format argument in both outcomes.
        final String message = getString(done ? R.string.ringtone_set : R.string.unable_to_set_ringtone, item.title);
        // onHandleIntent runs on a worker thread, so the toast is posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // Alarm and notification types pick their own folders; every other type value falls back
        // to the ringtones folder.
        String directory = (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked; an existing folder is fine, and a folder that cannot be made
        // shows up when the file is opened below.
        dir.mkdirs();
        // Only the last path segment is kept. Example: a uri with path "songs/a.mp3" gives a.mp3,
        // so two tracks with the same file name share one copy.
        String name = new File(Uri.parse(item.uri).getPath()).getName();
        File file = new File(dir, name);

        // A bundled track is opened like the activities do (folder/uri); any other is fetched
        // again from its address.
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else {
            URLConnection connection = new URL(item.uri).openConnection();
            // Up to 15 seconds each for connecting and for every read.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            in = connection.getInputStream();
        }
        try {
            // Replaces any file of the same name left there by an earlier call.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        String path = file.getAbsolutePath();
        // Picks the media store table that covers this path.
        Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
        // Setting the same file again replaces its old media store row.
        getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // Guessed from the file name's extension; an unknown extension gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true for the ringtone, notification and alarm types.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // A null uri means the insert did not happen, so the default is left unchanged and false
        // leads to the error reply.
        Uri uri = getContentResolver().insert(contentUri, values);
        if (uri == null) {
            return false;
        }
        // Points the default for this type at the new media store row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
