/*
 * Keeps the cache list for downloaded tracks in insertion order, keyed by source uri, and persists
 * it as a binary file. setCached(true) moves an entry to the end and triggers evict(), which drops
 * the oldest cached entries beyond size, deletes their files and reports each through
 * deleteListener. Status changes go through changeStatus, which reports only real changes to
 * statusListener. Listeners are called while the map's lock is held. All maps in the process share
 * one static audio folder, fixed by the first initDirectory or getDirectory call.
 */
package id.pritafen.lagusedihlengkap;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache list: from a track's source uri (the key) to its {@link CacheItem}. Every method is
 * synchronized because AudioCacheService changes the map on the main thread while the screens'
 * cache tasks, the saver and the updater use it on worker threads.
 * <p>
 * At most size entries keep a downloaded file; above that the oldest downloads are evicted and
 * their files deleted, each reported to the deleteListener.
 */
public class AudioCacheMap {

    /**
     * Only an identity placeholder: AudioCacheService compares with it and never stores into it.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Called from evict() inside the map's lock with the removed key, its stored path (may be
     * null) and whether the file is gone afterwards.
     */
    public interface DeleteListener {
        void onDeleted(String from, String path, boolean success);
    }

    /**
     * The audio folder, one for all maps. AudioCacheService builds its map in its constructor,
     * before it has a Context, and the map is never given one, so the folder cannot be asked for
     * here. The helper services that have a Context record the files folder's "audio_cache" in
     * onCreate; the loader runs as soon as a screen selects its cache file, before any download.
     * A map that needs the folder earlier uses java.io.tmpdir, which Android points at the app's
     * own cache folder. The first value used is kept, so paths made and file names resolved in
     * one process always refer to the same folder.
     */
    private static String directory;

    /**
     * Volatile because it is assigned by another component and read in changeStatus on whichever
     * thread changes a status.
     */
    volatile PlaybackServiceState.StatusListener statusListener;
    volatile DeleteListener deleteListener;
    /**
     * Maximum number of entries with cached true; EMPTY uses 0.
     */
    private final int size;
    /**
     * Insertion order; setCached(true) moves an entry to the end, so the first cached entries are
     * the oldest downloads.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(int size, DeleteListener deleteListener) {
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * Synchronized on the class, like getDirectory, so the folder is chosen once even when
     * services start together.
     */
    static synchronized void initDirectory(Context context) {
        if (directory == null) {
            directory = new File(context.getFilesDir(), "audio_cache").getPath();
        }
    }

    /**
     * May not exist yet: callers create it before writing into it.
     */
    String getDirectory() {
        synchronized (AudioCacheMap.class) {
            if (directory == null) {
                // Only reached when no helper service has run initDirectory first in this process.
                directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
            }
            return directory;
        }
    }

    /**
     * A copy, or CacheItem.empty() for an untracked key.
     */
    synchronized CacheItem getItem(String from) {
        CacheItem item = this.items.get(from);
        // Callers get a copy, so changing it never alters the map; use the setters instead.
        return item != null ? copy(item) : CacheItem.empty();
    }

    synchronized boolean contains(String from) {
        return this.items.containsKey(from);
    }

    synchronized boolean isCached(String from) {
        CacheItem item = this.items.get(from);
        return item != null && item.cached;
    }

    /**
     * Null for an untracked key.
     */
    synchronized CacheItem.CacheStatus getStatus(String from) {
        CacheItem item = this.items.get(from);
        return item != null ? item.status : null;
    }

    synchronized String getFileName(String from) {
        CacheItem item = this.items.get(from);
        return item != null ? item.fileName : null;
    }

    /**
     * The stored path of a key. The screens pass an item's fileName instead of its key, so a bare
     * name (no '/') without a stored path is resolved in the audio folder, where createPath puts
     * every download. Null otherwise.
     */
    synchronized String getPath(String from) {
        CacheItem item = this.items.get(from);
        if (item != null && item.path != null) {
            return item.path;
        }
        // For example "song.mp3" without an entry resolves to the audio folder's song.mp3, while a
        // key such as a web uri contains '/' and gives null.
        if (from != null && from.indexOf('/') < 0) {
            return new File(getDirectory(), from).getPath();
        }
        return null;
    }

    synchronized void setPath(String from, String path) {
        // obtain() creates the entry when the key is new, so every setter also starts tracking an
        // untracked key.
        CacheItem item = obtain(from);
        item.path = path;
        // fileName follows path: a path of ".../audio_cache/a.mp3" stores "a.mp3", a null path
        // clears both.
        item.fileName = (path != null) ? new File(path).getName() : null;
    }

    synchronized void setCached(String from, boolean cached) {
        CacheItem item = obtain(from);
        item.cached = cached;
        if (cached) {
            // LinkedHashMap keeps the old position when a key is put again, so the entry is
            // removed first to land at the end as the newest download.
            this.items.remove(from);
            this.items.put(from, item);
            // Eviction runs only when an entry becomes cached; setting cached to false never
            // removes anything.
            evict();
        }
    }

    synchronized void setIndex(String from, int index) {
        obtain(from).index = index;
    }

    synchronized void setStatus(String from, CacheItem.CacheStatus status) {
        changeStatus(from, obtain(from), status);
    }

    synchronized void setIndexAndStatus(String from, int index, CacheItem.CacheStatus status) {
        CacheItem item = obtain(from);
        item.index = index;
        changeStatus(from, item, status);
    }

    /**
     * A readable name (the notification shows it) from the uri's last path segment, made unique
     * in the audio folder against files there and paths other entries will download to.
     */
    synchronized String createPath(String from) {
        String name = Uri.parse(from).getLastPathSegment();
        // Characters a file system may refuse become '_'; a uri without a path gives "audio"
        name = (name == null || name.length() == 0) ? "audio" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps a leading dot in the base: ".mp3" gets no extension, while "a.b.mp3"
        // splits into "a.b" and ".mp3".
        String base = (dot > 0) ? name.substring(0, dot) : name;
        String extension = (dot > 0) ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Tries "a.mp3", then "a-1.mp3", "a-2.mp3" and so on until no file exists and no other key
        // holds that path; the key itself is excluded, so a repeated call for it may return its
        // own stored path.
        for (int i = 1; file.exists() || isPathTaken(from, file.getPath()); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getPath();
    }

    /**
     * Takes in the other map's entries for keys this one lacks; on a key both have, this map's
     * entry wins. The other map is left as it was.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> others;
        // Copied under the other map's lock first, so the two locks are never held together
        synchronized (other) {
            // Only the entry references are copied here; the entries themselves are copied below
            // under this map's lock.
            others = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : others.entrySet()) {
                // Existing keys keep their entry and position; new keys are appended after them,
                // so they count as newer for eviction.
                if (!this.items.containsKey(entry.getKey())) {
                    this.items.put(entry.getKey(), copy(entry.getValue()));
                }
            }
            // Merged cached entries can push the count above size, so the oldest ones may be
            // evicted and their files deleted right away.
            evict();
        }
    }

    /**
     * Reads a cache list from the app's files folder. A missing file throws
     * FileNotFoundException, which the loader reports apart from other failures.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        // A loaded map has no listeners, and its size is the default, not the size of whichever
        // map saved the file.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // The file starts with the entry count, then one record per entry in the order save
            // wrote them; a count of 0 or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                String key = in.readUTF();
                CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                // valueOf throws IllegalArgumentException for an unknown status name, which fails
                // the whole load.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.index = in.readInt();
                // save writes null as an empty string, so an empty string reads back as null.
                item.path = nullIfEmpty(in.readUTF());
                item.fileName = nullIfEmpty(in.readUTF());
                map.items.put(key, item);
            }
        } finally {
            in.close();
        }
        return map;
    }

    /**
     * Writes the whole list, oldest entry first, so a load keeps the eviction order.
     */
    synchronized void save(Context context, String filename) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Record layout, matched field for field by load: key, cached, status name, index,
            // path, fileName.
            out.writeInt(this.items.size());
            for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.index);
                out.writeUTF(item.path != null ? item.path : "");
                out.writeUTF(item.fileName != null ? item.fileName : "");
            }
        } finally {
            out.close();
        }
    }

    private CacheItem obtain(String from) {
        CacheItem item = this.items.get(from);
        if (item == null) {
            item = new CacheItem();
            this.items.put(from, item);
        }
        return item;
    }

    /**
     * Only a real change is reported: AudioCacheService counts each report as an unsaved change
     * and broadcasts it, and the screens' tasks set the same status again on every run.
     */
    private void changeStatus(String from, CacheItem item, CacheItem.CacheStatus status) {
        // Enum identity, so setting the status an entry already has changes nothing and reports
        // nothing.
        if (item.status != status) {
            item.status = status;
            PlaybackServiceState.StatusListener listener = this.statusListener;
            if (listener != null) {
                listener.onStatusChanged(from, status);
            }
        }
    }

    private void evict() {
        // Counts only downloaded entries; entries that merely track a status never count against
        // size.
        int cachedCount = 0;
        for (CacheItem item : this.items.values()) {
            if (item.cached) {
                cachedCount++;
            }
        }
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        // Walks from the oldest entry; with size 2 and cached entries A, B, C in that order, only
        // A is removed.
        while (cachedCount > this.size && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            CacheItem item = entry.getValue();
            if (item.cached) {
                // The entry is dropped even when its file cannot be deleted; the listener gets
                // success false.
                iterator.remove();
                cachedCount--;
                // Success when there was no file to delete, the delete worked, or the file was
                // already gone.
                boolean success = item.path == null || new File(item.path).delete() || !new File(item.path).exists();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDeleted(entry.getKey(), item.path, success);
                }
            }
        }
    }

    private boolean isPathTaken(String from, String path) {
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // Compares full paths of other keys only, so two keys never receive the same download
            // path from createPath.
            if (!entry.getKey().equals(from) && path.equals(entry.getValue().path)) {
                return true;
            }
        }
        return false;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.cached = item.cached;
        copy.fileName = item.fileName;
        copy.status = item.status;
        copy.index = item.index;
        copy.path = item.path;
        return copy;
    }

    private static String nullIfEmpty(String value) {
        return value.length() > 0 ? value : null;
    }
}
