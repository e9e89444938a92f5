/*
 * Plain holder of a track's artist, album and year strings, each null until set.
 */
package id.pritafen.lagusedihlengkap;

/**
 * The tags of a track, read by TrackInfoReadyListener.
 */
public final class TrackInfo {
    String artist;
    String album;
    String year;
}
