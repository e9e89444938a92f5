/*
 * Holds a fixed list of tracks with a current index and walks it forward and backward under the
 * repeat and shuffle modes, mapping play-order positions to item indexes through a permutation
 * made when first needed. PlaylistExpander builds a playlist from parallel string arrays, fetching
 * and parsing an RSS feed for each podcast entry on the caller's thread while watching a cancel
 * flag that another thread may set. PlaylistFile stores the id, name, folder, current index and
 * tracks as UTF-8 JSON in the app's private files and reads them back, reporting progress through
 * a volatile state that a cancel always overrides. Both nested classes hand over their result as a
 * new Playlist object.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one activity together with the current track and the repeat and shuffle modes.
 * Playlists are built by PlaylistExpander or read back by PlaylistFile; their tracks never change
 * afterwards, only the current index and the play order do.
 */
public class Playlist {
    /**
     * The names are stored in the preferences the audio activities share, so they must stay.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum UpdateMode { AUTOMATIC }

    /**
     * TRACK_END lets a track repeat itself under ONE_TRACK; the user's skip always moves on.
     */
    public enum AdvanceTrigger { MANUAL, TRACK_END }

    /**
     * One generator shared by every playlist, used only by shuffle.
     */
    private static final Random RANDOM = new Random();

    /**
     * Compared by isSamePlaylist and saved by PlaylistFile, so a reloaded playlist still matches
     * the one that was running.
     */
    String playlistId;
    String playlistName;
    /**
     * Saved and loaded by PlaylistFile together with the id, name and current index; the modes and
     * the fields below are not saved, so a loaded playlist starts OFF and SEQUENTIAL with them
     * unset.
     */
    String folder;
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    UpdateMode updateMode;
    String activityClassName;
    /**
     * Written by the activity on the main thread and read by the service.
     */
    volatile AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /**
     * Copied across by PlaylistExpander.build as plain references; nothing in Playlist reads them.
     */
    Object options;
    Object metadata;
    Object attributes;
    Object extras;
    /**
     * The arrays the playlist was built from, shared with the expander rather than copied; after a
     * podcast expansion their indexes no longer line up with the items.
     */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;

    /**
     * Fixed for the life of the playlist; the constructor keeps the list it is given, and build
     * passes its own copy.
     */
    private final List<AudioItem> items;
    /**
     * Either -1 for no current track or a valid item index; setCurrentIndex, next and previous
     * keep it in that range.
     */
    private int currentIndex = -1;
    /**
     * The shuffled play order: order[position] is an item index. Null until the first shuffle,
     * which happens at the latest when a shuffled playlist first moves.
     */
    private int[] order;

    /**
     * The list is kept as given, not copied; the modes start at their field defaults.
     */
    Playlist(String playlistId, String playlistName, List<AudioItem> items) {
        this.playlistId = playlistId;
        this.playlistName = playlistName;
        this.items = items;
    }

    /**
     * Only a podcast entry expands into more tracks, and that needs the playlist manager.
     * filesArrayRes is not needed for this: the types alone decide.
     */
    static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        // Returns at the first podcast type, so later entries are not parsed.
        for (String type : context.getResources().getStringArray(typesArrayRes)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing has to be prepared before isSameObject and isSamePlaylist; the hook stays for the
     * callers.
     */
    static void prepareComparison() {
    }

    /**
     * A playlist loaded or expanded again is a new object, so the id decides.
     */
    boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two null ids as equal, so two playlists that both lack an id
        // count as the same playlist.
        return other != null && TextUtils.equals(this.playlistId, other.playlistId);
    }

    boolean isSameObject(Object other) {
        // Identity only: an equal playlist loaded again is a different object.
        return this == other;
    }

    int size() {
        return this.items.size();
    }

    AudioItem getItem(int index) {
        // Out-of-range indexes give null instead of throwing, which is also what getCurrentItem
        // returns when the index is -1.
        return isValidIndex(index) ? this.items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < this.items.size();
    }

    int getCurrentIndex() {
        return this.currentIndex;
    }

    /**
     * An invalid index means no current track, so getCurrentIndex keeps its -1 contract.
     */
    void setCurrentIndex(int index) {
        // With 3 tracks, setCurrentIndex(5) and setCurrentIndex(-4) both leave the index at -1.
        this.currentIndex = isValidIndex(index) ? index : -1;
    }

    AudioItem getCurrentItem() {
        return getItem(this.currentIndex);
    }

    boolean isCurrentIndex(int index) {
        // Since -1 is never a valid index, this is false for every row while there is no current
        // track.
        return isValidIndex(index) && index == this.currentIndex;
    }

    /**
     * The uri is the key of the track in the audio cache.
     */
    String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.uri : null;
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < this.items.size(); i++) {
            // The first match wins, so a track listed twice is always found at its earlier index.
            if (this.items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        for (int i = 0; i < this.items.size(); i++) {
            // A null uri matches nothing and gives -1; with duplicate uris the first index is
            // returned.
            if (uri != null && uri.equals(this.items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track of the play order. Returns false, without moving, at the end of a
     * playlist that does not repeat all tracks.
     */
    boolean next(AdvanceTrigger trigger) {
        // An empty playlist never moves and keeps its index at -1.
        if (this.items.isEmpty()) {
            return false;
        }
        // The index is left as it is and true is returned, so the caller replays the same track;
        // with no current track the normal path picks the first one.
        if (trigger == AdvanceTrigger.TRACK_END && this.repeatMode == RepeatMode.ONE_TRACK && this.currentIndex != -1) {
            return true;
        }
        // Works in play-order positions: sequentially the position is the index, shuffled it is
        // looked up; no current track counts as position -1, so the next step lands on position 0.
        int position = (this.currentIndex == -1) ? -1 : toPosition(this.currentIndex);
        // Example with 3 tracks in list order: index 1 moves to 2; from index 2, 3 < 3 fails, so
        // OFF and ONE_TRACK return false while ALL_TRACKS wraps to 0.
        if (position + 1 < this.items.size()) {
            position++;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            position = 0;
        } else {
            return false;
        }
        // Shuffled example: with order {2, 0, 1} and current index 0, the position is 1, the next
        // position is 2, and the new index is order[2] = 1.
        this.currentIndex = toIndex(position);
        return true;
    }

    /**
     * The mirror of next: with no current track it starts from the end of the play order.
     */
    boolean previous() {
        if (this.items.isEmpty()) {
            return false;
        }
        // No current track counts as the position just past the end, so stepping back lands on the
        // last track of the play order.
        int position = (this.currentIndex == -1) ? this.items.size() : toPosition(this.currentIndex);
        if (position > 0) {
            position--;
        } else if (this.repeatMode == RepeatMode.ALL_TRACKS) {
            // At position 0 only ALL_TRACKS wraps around to the last position; ONE_TRACK behaves
            // like OFF here.
            position = this.items.size() - 1;
        } else {
            return false;
        }
        this.currentIndex = toIndex(position);
        return true;
    }

    /**
     * A new random play order with every track once (inside-out Fisher-Yates). The current index
     * stays, so the playing track carries on.
     */
    void shuffle() {
        // Each step puts i at a random slot j among 0..i and moves the value that was there to
        // slot i. Example with 2 tracks: i=0 gives {0}; i=1 with j=0 gives {1, 0}, and with j=1
        // gives {0, 1}.
        int[] newOrder = new int[this.items.size()];
        for (int i = 0; i < newOrder.length; i++) {
            int j = RANDOM.nextInt(i + 1);
            newOrder[i] = newOrder[j];
            newOrder[j] = i;
        }
        // Replaced as a whole, so hasSameOrder comparing array contents stays meaningful.
        this.order = newOrder;
    }

    /**
     * Two playlists that were never shuffled both play in list order.
     */
    boolean hasSameOrder(Playlist other) {
        // Compares the stored arrays whatever the shuffle mode, so a playlist switched back to
        // SEQUENTIAL still keeps the order it was last shuffled to.
        return this == other || (other != null && Arrays.equals(this.order, other.order));
    }

    private int[] getShuffledOrder() {
        // A null result makes toPosition and toIndex map index and position one to one.
        if (this.shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // The mode can be switched on through the field alone, e.g. by a loaded playlist.
        if (this.order == null) {
            shuffle();
        }
        return this.order;
    }

    /**
     * A linear search; as the order lists each index of the fixed item list exactly once, every
     * valid index is found.
     */
    private int toPosition(int index) {
        int[] shuffled = getShuffledOrder();
        if (shuffled == null) {
            return index;
        }
        for (int position = 0; position < shuffled.length; position++) {
            if (shuffled[position] == index) {
                return position;
            }
        }
        return -1;
    }

    private int toIndex(int position) {
        int[] shuffled = getShuffledOrder();
        // The position must be within 0..size-1; next and previous only pass such values.
        return (shuffled == null) ? position : shuffled[position];
    }

    /**
     * Builds a playlist from the four parallel track arrays. A podcast entry is fetched here, so
     * addTracks must run off the main thread when the arrays hold one; cancel() may come from any
     * thread meanwhile.
     */
    static class PlaylistExpander {
        /**
         * Applied separately to connecting and to each read, so a slow feed can take longer than
         * 10 seconds in total.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        /**
         * Set by the activities before build, which copies them onto the playlist.
         */
        String playlistId;
        String playlistName;
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        UpdateMode updateMode;
        String activityClassName;
        Object options;
        Object metadata;
        Object attributes;
        Object extras;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        /**
         * Collects the tracks of every addTracks call in order; build copies it.
         */
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        /**
         * True until the first addTracks call starts.
         */
        private volatile boolean preparing = true;
        /**
         * True only while addTracks runs; the finally block clears it even when an exception
         * escapes.
         */
        private volatile boolean expanding = false;
        /**
         * Set by cancel from any thread; addTracks checks it before each entry and parseFeed
         * before each parser event.
         */
        private volatile boolean cancelled = false;
        private volatile boolean failed = false;

        /**
         * The activities set the id themselves; the context is only needed by addTracks.
         */
        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String playlistId, String playlistName) {
            this.playlistId = playlistId;
            this.playlistName = playlistName;
        }

        PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The four arrays are read together; the files array decides how many entries are
            // read.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.expanding = true;
            this.preparing = false;
            try {
                // Stops before the next entry once a cancel arrives or a feed has failed, leaving
                // the items incomplete, which build then rejects.
                for (int i = 0; i < files.length && !this.cancelled && !this.failed; i++) {
                    // The files array sets the count; a shorter titles, descriptions or types
                    // array gives null for the entries it lacks.
                    AudioItem.TrackType type = AudioItem.TrackType.parse(at(types, i));
                    if (type == AudioItem.TrackType.PODCAST) {
                        // A feed adds one item per episode, so later entries shift. Example: files
                        // {a, feed, b} where the feed has 3 episodes give 5 items, with b at index
                        // 4.
                        addFeed(files[i]);
                    } else {
                        this.items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), type));
                    }
                }
            } finally {
                this.expanding = false;
            }
            return this;
        }

        /**
         * Null when a feed failed or the expansion was cancelled, as its tracks are then
         * incomplete.
         */
        Playlist build() {
            if (this.failed || this.cancelled) {
                return null;
            }
            // The copy keeps the built playlist unchanged if more tracks are added to this
            // expander later.
            Playlist playlist = new Playlist(this.playlistId, this.playlistName, new ArrayList<AudioItem>(this.items));
            playlist.repeatMode = this.repeatMode;
            playlist.shuffleMode = this.shuffleMode;
            playlist.updateMode = this.updateMode;
            playlist.activityClassName = this.activityClassName;
            playlist.options = this.options;
            playlist.metadata = this.metadata;
            playlist.attributes = this.attributes;
            playlist.extras = this.extras;
            playlist.files = this.files;
            playlist.titles = this.titles;
            playlist.descriptions = this.descriptions;
            playlist.trackTypes = this.trackTypes;
            return playlist;
        }

        void cancel() {
            this.cancelled = true;
        }

        boolean isCancelled() {
            return this.cancelled;
        }

        boolean isExpanding() {
            return this.expanding;
        }

        boolean isPreparing() {
            return this.preparing;
        }

        /**
         * Example: with titles {"x"}, at(titles, 1) gives null instead of throwing.
         */
        private static String at(String[] values, int i) {
            return (values != null && i < values.length) ? values[i] : null;
        }

        /**
         * Adds one audio track per RSS item with an enclosure. Any failure marks the whole
         * expansion as failed.
         */
        private void addFeed(String feedUrl) {
            HttpURLConnection connection = null;
            try {
                // openConnection does not connect yet; the timeouts below apply when
                // getInputStream connects.
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // HttpURLConnection throws an IOException here when the server answers with an
                // error status, which sends the whole expansion down the failure path.
                InputStream in = connection.getInputStream();
                try {
                    XmlPullParser parser = Xml.newPullParser();
                    // A null encoding lets the parser take the encoding from the document itself.
                    parser.setInput(in, null);
                    parseFeed(parser);
                } finally {
                    in.close();
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // A failed feed stops addTracks before the next entry and makes build return null.
                this.failed = true;
            } finally {
                if (connection != null) {
                    // Runs on success and failure alike, releasing the connection.
                    connection.disconnect();
                }
            }
        }

        private void parseFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
            // The values of the item being read; they are reset at each item start so one
            // episode's fields never leak into the next.
            boolean inItem = false;
            String title = null;
            String description = null;
            String enclosureUrl = null;
            boolean complete = false;
            // A cancel ends the loop without an exception, so a cancelled parse is told apart from
            // a broken feed below.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !this.cancelled; event = parser.next()) {
                // Namespaced elements such as itunes:title must not replace the plain ones.
                String name = TextUtils.isEmpty(parser.getNamespace()) ? parser.getName() : null;
                if (event == XmlPullParser.START_TAG) {
                    // Title and description elements outside an item, such as the channel's own,
                    // are ignored because inItem is false there.
                    if ("item".equals(name)) {
                        inItem = true;
                        title = null;
                        description = null;
                        enclosureUrl = null;
                    } else if (inItem && "title".equals(name)) {
                        // nextText leaves the parser on the title's end tag, and the loop's next()
                        // continues from there; a second title in the same item replaces the
                        // first.
                        title = parser.nextText();
                    } else if (inItem && "description".equals(name)) {
                        description = parser.nextText();
                    } else if (inItem && "enclosure".equals(name)) {
                        // Only the un-namespaced url attribute is read; an enclosure without it
                        // leaves the url null.
                        enclosureUrl = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                    // An item closes without a track if it had no enclosure url. Example: a feed
                    // of two items, one without an enclosure, adds one track.
                    inItem = false;
                    if (enclosureUrl != null) {
                        this.items.add(new AudioItem(enclosureUrl, title, description, AudioItem.TrackType.AUDIO));
                    }
                } else if (event == XmlPullParser.END_TAG && "rss".equals(name)) {
                    // The closing rss tag is the only proof that the whole document arrived.
                    complete = true;
                }
            }
            // The parser accepts a document cut off at the end (or an empty one), so a feed is
            // only good once its rss element has closed.
            if (!complete && !this.cancelled) {
                // Caught in addFeed, which marks the expansion as failed.
                throw new XmlPullParserException("Not a complete RSS feed");
            }
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder. The managers run it on their
     * worker thread and may set state to CANCELLED from the main thread at any time.
     */
    static class PlaylistFile {
        /**
         * CANCELLED is set from outside and, once set, is never replaced by setState.
         */
        enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, ERROR, CANCELLED }

        /**
         * Volatile because the main thread may write CANCELLED while the worker thread runs load
         * or save.
         */
        volatile LoaderState state = LoaderState.IDLE;
        /**
         * When the file was written, for the managers' age check.
         */
        long savedTimeMillis;
        /**
         * Set by the second constructor for save, or by a load that succeeded.
         */
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A missing file throws FileNotFoundException (from openFileInput); bad JSON throws an
         * IOException.
         */
        void load(Context context, String filename) throws IOException {
            setState(LoaderState.LOADING);
            try {
                // Reads the whole file as UTF-8 before parsing; a JSON syntax error surfaces as
                // JSONException and is rethrown as IOException.
                JSONObject json = new JSONObject(readText(context.openFileInput(filename)));
                List<AudioItem> tracks = new ArrayList<AudioItem>();
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    // Absent keys give null; the type string goes through the same parse the
                    // resource arrays use.
                    AudioItem item = new AudioItem(getString(track, "uri"), getString(track, "title"), getString(track, "description"), AudioItem.TrackType.parse(getString(track, "type")));
                    item.album = getString(track, "album");
                    item.artist = getString(track, "artist");
                    item.year = getString(track, "year");
                    item.genre = getString(track, "genre");
                    tracks.add(item);
                }
                // Only the saved keys are restored, so the modes keep their defaults and the
                // arrays and option fields stay null.
                Playlist loaded = new Playlist(getString(json, "playlistId"), getString(json, "playlistName"), tracks);
                loaded.folder = getString(json, "folder");
                // The saved index is checked against the loaded tracks. Example: a saved 7 with 5
                // tracks gives -1; a missing key gives -1 too.
                loaded.setCurrentIndex(json.optInt("currentIndex", -1));
                // Required: a file without savedTimeMillis throws JSONException and ends in ERROR.
                this.savedTimeMillis = json.getLong("savedTimeMillis");
                // Replaced only once every step has succeeded, so a failed load leaves the
                // previous playlist in place.
                this.playlist = loaded;
            } catch (JSONException e) {
                setState(LoaderState.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.ERROR);
                throw e;
            }
            // Reached only when no exception was thrown; a cancel set meanwhile stays in place of
            // LOADED.
            setState(LoaderState.LOADED);
        }

        void save(Context context, String filename) throws IOException {
            setState(LoaderState.SAVING);
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist, either from the constructor or from an earlier load.
                for (AudioItem item : this.playlist.items) {
                    JSONObject track = new JSONObject();
                    track.put("uri", item.uri);
                    track.put("title", item.title);
                    track.put("description", item.description);
                    // Stored by name so that load can parse it back; album, artist, year and genre
                    // are left out when null.
                    track.put("type", item.type.name());
                    track.put("album", item.album);
                    track.put("artist", item.artist);
                    track.put("year", item.year);
                    track.put("genre", item.genre);
                    tracks.put(track);
                }
                this.savedTimeMillis = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("savedTimeMillis", this.savedTimeMillis);
                json.put("playlistId", this.playlist.playlistId);
                json.put("playlistName", this.playlist.playlistName);
                json.put("folder", this.playlist.folder);
                // The current index may be -1, which load reads back as no current track.
                json.put("currentIndex", this.playlist.getCurrentIndex());
                json.put("tracks", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8 to match what readText decodes.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                setState(LoaderState.ERROR);
                throw new IOException(e);
            } catch (IOException e) {
                setState(LoaderState.ERROR);
                throw e;
            }
            setState(LoaderState.SAVED);
        }

        /**
         * The playlist read by load; the context is not needed, as load has done the reading.
         */
        Playlist createPlaylist(Context context) {
            // Null before a successful load when no playlist was given to the constructor.
            return this.playlist;
        }

        boolean isLoading() {
            return this.state == LoaderState.LOADING;
        }

        boolean isSaving() {
            return this.state == LoaderState.SAVING;
        }

        boolean isCancelled() {
            return this.state == LoaderState.CANCELLED;
        }

        boolean hasError() {
            return this.state == LoaderState.ERROR;
        }

        /**
         * A cancel set from the main thread is kept, so the manager still sees it afterwards.
         */
        private void setState(LoaderState newState) {
            // Example: when CANCELLED arrives during LOADING, the later LOADED or ERROR is dropped
            // and isCancelled stays true.
            if (this.state != LoaderState.CANCELLED) {
                this.state = newState;
            }
        }

        /**
         * put() drops a null value, so a missing key reads back as null (optString would give "").
         */
        private static String getString(JSONObject json, String key) {
            // Example: {"title": null} and a missing title both give null; {"title": "x"} gives
            // "x".
            return json.isNull(key) ? null : json.optString(key);
        }

        private static String readText(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Copies in chunks of up to 8192 bytes until read reports -1 for the end of the
                // stream.
                for (int count = in.read(buffer); count != -1; count = in.read(buffer)) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }
    }
}
