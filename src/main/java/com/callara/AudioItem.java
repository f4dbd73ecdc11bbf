package com.callara;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an episode from a podcast feed, a remote file, a live stream, a file on
 * the device or a file bundled in the APK assets. The uri is also the key of the track in the
 * audio cache.
 */
public class AudioItem implements Parcelable
{
    /**
     * Kind of track, named in lower case by the R.array.PodcastID_track_types entries
     * ("asset", "file", "remote", "stream", "feed").
     */
    public enum TrackType
    {
        /** A file in the APK assets, under the playlist folder. */
        ASSET,
        /** A file on the device. */
        FILE,
        /** A remote file that can be streamed or downloaded into the cache. */
        REMOTE,
        /** A live (Shoutcast-style) stream: it can only be streamed. */
        STREAM,
        /** A podcast RSS feed: the playlist builder replaces it by the feed's episodes. */
        FEED;

        public boolean isLiveStream()
        {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Publication date as written in the feed, for DateParser.parse. */
    public String date;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type, String album,
            String artist, String year)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }

    /** An item that is the same as no track of any playlist. */
    public static AudioItem empty()
    {
        // An empty uri and title, not null, so it matches only another item whose uri and title
        // are both empty.
        return new AudioItem("", "", "", TrackType.REMOTE, null, null, null);
    }

    /** True when both are null, or both are the same track. */
    public static boolean areSame(AudioItem first, AudioItem second)
    {
        if (first == null) {
            return second == null;
        }
        return first.isSameAs(second);
    }

    /** Same track: same uri and same title. */
    public boolean isSameAs(AudioItem other)
    {
        // Only uri and title count: two items with the same uri but different titles are different
        // tracks.
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    /** Reached over the network: a remote file or a live stream. */
    public boolean isRemote()
    {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    public boolean isLiveStream()
    {
        // A null type, which a parcel can carry, is not a live stream.
        return type != null && type.isLiveStream();
    }

    /** Bundled in the APK assets, opened with AssetManager.openFd(folder + "/" + uri). */
    public boolean isAsset()
    {
        return type == TrackType.ASSET;
    }

    /** A file on the device, played without the cache. */
    public boolean isLocalFile()
    {
        return type == TrackType.FILE;
    }

    private static boolean equal(String a, String b)
    {
        // Null-safe: two nulls are equal, and a null never equals a string.
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type goes as its enum name, with null kept as null, and is read back with valueOf.
        // createFromParcel must read the same fields in this same order.
        out.writeString(type == null ? null : type.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            String uri = in.readString();
            String title = in.readString();
            String description = in.readString();
            String typeName = in.readString();
            // The constructor takes (uri, title, description, type, album, artist, year). Java
            // evaluates arguments left to right, so the three reads give album, artist and year in
            // the order they were written.
            AudioItem item = new AudioItem(uri, title, description,
                    typeName == null ? null : TrackType.valueOf(typeName),
                    in.readString(), in.readString(), in.readString());
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
