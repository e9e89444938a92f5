/*
 * Fetches and parses a stream's status page on a background thread. doInBackground builds the page
 * URL from the stream URL in params[0], reads the whole body and passes it to parse, which turns
 * the comma-separated line into a StreamInfo. Every failure yields null, whether a non-200 reply,
 * an IOException or a malformed line. TrackInfoTask's onPostExecute then hands that null to the
 * listener on the main thread.
 */
package id.pritafen.lagusedihlengkap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status line of a live stream from /7.html on the stream's host:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The result is null when the page cannot be read or parsed; the activity then records the uri
 * in lastBadHtml.
 */
public final class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * Only ShowTrackInfoCallback names this; the activities use TrackInfoTask.Listener and treat a
     * null result as the error.
     */
    interface LoadCallback {
        void onStreamInfo(StreamInfo streamInfo);

        void onLoadError(String reason, int code);
    }

    StreamInfoTask(TrackInfoTask.Listener listener) {
        super(listener);
    }

    @Override
    protected StreamInfo doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's host; the stream path is dropped.
            URL streamUrl = new URL(params[0]);
            // getPort() gives -1 when the stream URL names no port, and the URL constructor then
            // uses the protocol's default port; a stream on port 8000 under /live gives /7.html on
            // port 8000.
            URL url = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            // The v1 server sends its HTML pages only to browsers; other agents get the audio.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android)");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 ends in null without reading a body.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            StringBuilder html = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are joined with no separator, so a status line broken across lines is
                    // parsed as one.
                    html.append(line);
                }
            } finally {
                reader.close();
            }
            return parse(html.toString());
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The song title is the last field and may hold commas, so the line is split into at most 7
     * parts. Null for fewer than 7 fields or a count that is not a number.
     */
    static StreamInfo parse(String html) {
        // Tags are stripped first, so "<html><body>3,1,10,100,2,128,A, B</body></html>" becomes
        // "3,1,10,100,2,128,A, B". That splits into six counts and the title "A, B".
        String[] fields = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // &amp; goes last so an escaped entity such as "&amp;lt;" stays literal text.
        info.songTitle = fields[6].replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&").trim();
        return info;
    }
}
