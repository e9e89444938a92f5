/*
 * Holds the parsed status fields of a live stream. One shared instance, returned by empty(), is
 * compared by reference to mean "no status", and getSongTitle never hands back null.
 */
package id.pritafen.lagusedihlengkap;

/**
 * The SHOUTcast v1 status of a live stream (the fields of its /7.html line). The activities tell
 * "no status" apart by reference: only the instance returned by empty() means that.
 */
public final class StreamInfo {

    private static final StreamInfo EMPTY = new StreamInfo();

    int currentListeners;
    int streamStatus;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String songTitle = "";

    static StreamInfo empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return (this.songTitle != null) ? this.songTitle : "";
    }
}
