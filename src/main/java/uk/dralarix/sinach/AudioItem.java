package uk.dralarix.sinach;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset of the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, written in the track-types arrays by name, in any case:
     * "asset" (a file in the playlist's asset folder, uri relative to it), "remote" (an audio file
     * at a web address) and "stream" (a live stream at a web address).
     */
    public enum Type {
        ASSET, REMOTE, STREAM;

        public static Type parse(String name) {
            return valueOf(name.trim().toUpperCase(Locale.US));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item that is no track, to compare against. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** True when the uri is a web address that others can open. */
    public boolean isUriShareable() {
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    /** Remote files can be downloaded to the cache; assets are in the app already. */
    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && type == other.type;
    }

    public static boolean areSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameTrack(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
