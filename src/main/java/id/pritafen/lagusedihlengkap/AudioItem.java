/*
 * Describes one playlist track: its uri, texts and TrackType, with helpers that classify the uri
 * as an asset path, a web link or a downloadable link. Identity between items is by uri only. It
 * is written to and read from a Parcel field by field in one fixed order.
 */
package id.pritafen.lagusedihlengkap;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Parcelable so the item whose info is being shown survives a restart of
 * the activity.
 */
public class AudioItem implements Parcelable {
    /**
     * The type strings of the *_track_types arrays: "audio", "stream" and "podcast".
     */
    public enum TrackType {
        /**
         * PlaylistFile and the parcel store these constant names; "stream" in the track type
         * arrays maps to LIVE_STREAM.
         */
        AUDIO, LIVE_STREAM, PODCAST;

        boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Also accepts the constant names, which is how PlaylistFile stores the type. Anything
         * unknown is plain audio.
         */
        static TrackType parse(String text) {
            if (text != null) {
                // For example " podcast " becomes PODCAST and "stream" becomes LIVE_STREAM; null,
                // empty or unknown text gives AUDIO.
                String name = text.trim().toUpperCase(Locale.US);
                if ("STREAM".equals(name)) {
                    return LIVE_STREAM;
                }
                for (TrackType type : values()) {
                    if (type.name().equals(name)) {
                        return type;
                    }
                }
            }
            return AUDIO;
        }
    }

    /**
     * Its null uri makes isSameAs false against every item, itself included.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.AUDIO);

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The type is stored by name(), so valueOf restores it; a null type written here would
            // have failed in writeToParcel first.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    String title;
    String description;
    String uri;
    String album;
    String artist;
    String year;
    String genre;
    TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Null-safe, because getItem and the service's getCurrentItem may return null.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    boolean isSameAs(AudioItem other) {
        return other != null && this.uri != null && this.uri.equals(other.uri);
    }

    boolean isWebLink() {
        String scheme = getScheme();
        return "http".equals(scheme) || "https".equals(scheme);
    }

    /**
     * Live streams never end, so only other web links can be downloaded into the cache.
     */
    boolean isDownloadable() {
        // Needs a non-null type: AUDIO and PODCAST web links qualify, LIVE_STREAM never does.
        return isWebLink() && !this.type.isLiveStream();
    }

    /**
     * A bare path is a file bundled in the app's assets.
     */
    boolean isAsset() {
        return this.uri != null && getScheme() == null;
    }

    private String getScheme() {
        String scheme = (this.uri != null) ? Uri.parse(this.uri).getScheme() : null;
        return (scheme != null) ? scheme.toLowerCase(Locale.US) : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order matches createFromParcel: the constructor's arguments first.
        out.writeString(this.uri);
        out.writeString(this.title);
        out.writeString(this.description);
        // name() throws on a null type, so every parcelled item needs one.
        out.writeString(this.type.name());
        out.writeString(this.album);
        out.writeString(this.artist);
        out.writeString(this.year);
        out.writeString(this.genre);
    }
}
