package id.pritafen.lagusedihlengkap;

/**
 * Used by completeMerge when deleting a merged cache file; it acts on nothing.
 */
final class MergedCacheDeleteCallback implements FileDeleteTask.DeleteCallback {

    final AudioCacheService service;
    final String absolutePath;

    MergedCacheDeleteCallback(AudioCacheService service, String absolutePath) {
        this.service = service;
        this.absolutePath = absolutePath;
    }

    @Override
    public final void onComplete(boolean success) {
        // The result of deleting a merged cache file is not used
    }
}
