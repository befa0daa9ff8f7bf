package com.mivorio.dev455392.app967411;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a file name relative to the playlist folder for an asset,
 * and an http(s) address for a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track is played from. Only a live stream has no end and no file to fetch.
     */
    public enum Source {
        ASSET, FILE, STREAM;

        public boolean isLive() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.ASSET);

    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Source source;

    public AudioItem(String url, String title, String description, Source source) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /**
     * One shared instance, compared by identity. It stands for "no item".
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isRemote() {
        return source == Source.FILE || source == Source.STREAM;
    }

    /**
     * Remote tracks can be played by URL, and those that are not live can also be cached.
     */
    public boolean isStreamable() {
        return isRemote();
    }

    /**
     * Two items are the same track when they have the same source and URL. The empty item is the
     * same only as itself.
     */
    public boolean isSameAs(AudioItem other) {
        if (other == this)
            return true;
        if (other == null || other == EMPTY || this == EMPTY)
            return false;
        return source == other.source && url != null && url.equals(other.url);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String url = in.readString();
            String title = in.readString();
            String description = in.readString();
            AudioItem item = new AudioItem(url, title, description, null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
