/*
 * Declares the callback through which the audio cache map reports status changes of an entry,
 * identified by its uri key, to the cache service.
 */
package id.pritafen.lagusedihlengkap;

/**
 * Implemented by AudioCacheService, and the type the screens hold the bound cache service by.
 * It declares no methods of its own: it only names the listener the cache map reports to.
 */
public interface PlaybackServiceState {

    /**
     * Called by {@link AudioCacheMap} each time an entry's status really changes, on the thread
     * that changed it.
     */
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.CacheStatus status);
    }
}
