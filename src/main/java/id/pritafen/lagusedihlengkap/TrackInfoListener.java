/*
 * Single-method callback through which a TrackInfo is handed to its receiver.
 */
package id.pritafen.lagusedihlengkap;

public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
