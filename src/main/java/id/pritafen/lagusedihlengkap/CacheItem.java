/*
 * A plain holder for one cache entry's state: whether it is cached, its status, its index, its
 * file path and that path's file name, plus the enum of statuses that travel as text.
 */
package id.pritafen.lagusedihlengkap;

/**
 * One entry of an {@link AudioCacheMap}, keyed there by the track's source uri. The map hands out
 * copies, so a caller can read the fields on any thread without holding the map's lock.
 */
public class CacheItem {

    /**
     * The names travel as text (STATUS_CHANGE broadcasts carry status.name(), and the cache file
     * stores it), so a constant must never be renamed.
     */
    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Built with the defaults: not cached, status NONE, index 0, and a null path and name.
     */
    private static final CacheItem EMPTY = new CacheItem();

    boolean cached;
    /**
     * The name part of path. The screens check a downloaded file by this name, which the map
     * resolves against its audio folder.
     */
    String fileName;
    CacheStatus status = CacheStatus.NONE;
    int index;
    String path;

    /**
     * Stands for a key the map does not track. One shared instance, so nobody may change it.
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
