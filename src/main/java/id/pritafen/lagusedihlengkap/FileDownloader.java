/*
 * Fetches one URL per request into a file and reports each stage as a local broadcast.
 * onStartCommand runs on the main thread and records cancels at once, while onHandleIntent works
 * through queued requests on the worker thread; the two share cancelledKeys, currentFrom and
 * cancelRunning. A request is either answered CANCELLED, or answered DOWNLOADED when its file
 * already exists, or goes DOWNLOADING, then PROGRESS steps, then DOWNLOADED, CANCELLED or ERROR.
 */
package id.pritafen.lagusedihlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads a file to the path AudioCacheService chose. IntentService, so downloads run one at a
 * time in request order. Every reply is a local broadcast with CATEGORY_DEFAULT carrying all the
 * request's extras: AudioCacheService matches it by AUDIO_CACHE_FILENAME and FROM_URI, and reads
 * TO_PATH and the AUTOPLAY extras back.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "id.pritafen.lagusedihlengkap.FileDownloader.action.CANCEL";
    /**
     * Reply actions are this prefix plus a stage name: DOWNLOADING, PROGRESS, DOWNLOADED,
     * CANCELLED or ERROR.
     */
    private static final String BROADCAST_PREFIX = "id.pritafen.lagusedihlengkap.FileDownloader.broadcast.";
    private static final String EXTRA_PREFIX = "id.pritafen.lagusedihlengkap.extra.";
    private static final String EXTRA_FROM_URI = EXTRA_PREFIX + "FROM_URI";
    private static final String EXTRA_TO_PATH = EXTRA_PREFIX + "TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = EXTRA_PREFIX + "ACCEPT_HEADER";
    private static final String EXTRA_OVERWRITE = EXTRA_PREFIX + "OVERWRITE";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = EXTRA_PREFIX + "PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = EXTRA_PREFIX + "TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";
    /**
     * Each PROGRESS updates the service's notification, so they are spaced out.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Keys cancelled while still queued. It also guards currentFrom, so a cancel and the worker
     * taking up the next request never miss each other.
     */
    private final Set<String> cancelledKeys = new HashSet<String>();
    private String currentFrom;
    /**
     * Volatile because the main thread sets it in onStartCommand while the copy loop reads it on
     * the worker thread between reads.
     */
    private volatile boolean cancelRunning;
    private LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel is handled here because this runs on the main thread at once; in onHandleIntent
        // it would wait behind the download it targets. It is still queued, and onHandleIntent
        // then forgets the key: the request it targets has been handled by that time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            synchronized (this.cancelledKeys) {
                // Only the request in progress is stopped through the flag; any other key waits in
                // the set until its request is taken up. Example: a cancel for B while A downloads
                // adds B, so B is later answered CANCELLED without fetching anything.
                if (from != null && from.equals(this.currentFrom)) {
                    this.cancelRunning = true;
                } else {
                    this.cancelledKeys.add(from);
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            synchronized (this.cancelledKeys) {
                this.cancelledKeys.remove(from);
            }
            return;
        }
        synchronized (this.cancelledKeys) {
            // cancelRunning is reset here for each request, so a flag left over from the previous
            // download cannot cancel this one.
            this.currentFrom = from;
            this.cancelRunning = this.cancelledKeys.remove(from);
        }
        try {
            // A request cancelled while queued gets only CANCELLED, with no DOWNLOADING before it.
            if (this.cancelRunning) {
                send(reply(intent, "CANCELLED"));
            } else {
                download(intent, from);
            }
        } finally {
            synchronized (this.cancelledKeys) {
                // Cleared so that a late cancel for this key goes into the set instead of setting
                // the flag for whatever request comes next.
                this.currentFrom = null;
            }
        }
    }

    private void download(Intent request, String from) {
        File to = new File(request.getStringExtra(EXTRA_TO_PATH));
        if (to.exists() && !request.getBooleanExtra(EXTRA_OVERWRITE, false)) {
            // Already there from an earlier download, nothing to fetch
            send(reply(request, "DOWNLOADED"));
            return;
        }
        send(reply(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 200 to 299 is an error. For example, 404 gives 4 and 304 gives 3.
            if (code / 100 != 2) {
                send(reply(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, "HTTP " + code + ": " + from));
                return;
            }
            // Servers add parameters ("text/html; charset=utf-8"), so only the media type is compared
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the listed unacceptable
            // types must be lowercase to match.
            String mimeType = (type != null) ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                // A web page instead of audio, as a login or error page would be
                send(reply(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, "Unacceptable content type " + mimeType + ": " + from));
                return;
            }
            to.getParentFile().mkdirs();
            // getContentLength gives -1 when the server sends no length; sendProgress makes up for
            // that.
            long total = connection.getContentLength();
            long done = 0;
            long lastProgress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                // The cancel flag is checked before each read, so a cancel stops the copy after at
                // most one more buffer of 8192 bytes rather than at the end.
                for (int count; !this.cancelRunning && (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = now;
                        sendProgress(request, done, total);
                    }
                }
            } finally {
                // Closed in finally so both streams are released when a read or write throws.
                out.close();
                in.close();
            }
            if (this.cancelRunning) {
                // A partial file must not be taken for a download
                to.delete();
                send(reply(request, "CANCELLED"));
                return;
            }
            // A last PROGRESS with the final count, since the loop sends at most one per interval
            // and may have skipped the last bytes.
            sendProgress(request, done, total);
            send(reply(request, "DOWNLOADED"));
        } catch (IOException e) {
            // Any IO failure, including one while connecting or reading the response code, drops
            // the possibly partial file before ERROR is sent.
            to.delete();
            send(reply(request, "ERROR").putExtra(EXTRA_ERROR_MESSAGE, e.toString()));
        } finally {
            if (connection != null) {
                // Disconnected on every path, including the early returns for HTTP errors and
                // rejected types.
                connection.disconnect();
            }
        }
    }

    /**
     * An unknown length (-1) is given as the bytes so far, so the progress bar never runs past
     * its end.
     */
    private void sendProgress(Intent request, long done, long total) {
        // Example: 300 bytes read with a total of -1 reports 300 of 300; with a total of 1000 it
        // reports 300 of 1000.
        send(reply(request, "PROGRESS")
                .putExtra(EXTRA_PROGRESS_BYTES, done)
                .putExtra(EXTRA_TOTAL_BYTES, Math.max(total, done)));
    }

    private static Intent reply(Intent request, String name) {
        Intent reply = new Intent(BROADCAST_PREFIX + name);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // The request's extras are copied into the reply; stage-specific extras such as
        // ERROR_MESSAGE are added beside them afterwards.
        reply.putExtras(request);
        return reply;
    }

    private void send(Intent reply) {
        this.broadcastManager.sendBroadcast(reply);
    }
}
