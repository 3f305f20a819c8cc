/*
 * Describes one playlist track as an immutable, parcelable value: its url, display texts and a
 * TrackType telling where it comes from. The constructors turn a null url into an empty one and a
 * null type into REMOTE, and isSameAs depends on that empty url so that placeholders match
 * nothing. The predicates derive what may be done with a track from its type alone, and the
 * Parcelable members write and read the seven fields in one fixed order.
 */
package com.dev.app.najwa.karam;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path relative to the playlist's folder for asset
 * tracks, and a full URL otherwise.
 */
public class AudioItem implements Parcelable
{
    /**
     * Where a track comes from; value is the token used in the R.array.AudioNNN_track_types
     * arrays.
     */
    public enum TrackType
    {
        ASSET("asset"),
        REMOTE("remote"),
        LIVE("live"),
        FEED("feed");

        /**
         * The token that fromValue compares against, ignoring case.
         */
        public final String value;

        TrackType(String value)
        {
            this.value = value;
        }

        public boolean isLive()
        {
            return this == LIVE;
        }

        /** The type for a track-type token; an unknown or missing token is a remote file. */
        public static TrackType fromValue(String value)
        {
            for (TrackType type : values())
            {
                // The token is trimmed and compared ignoring case, e.g. " Live " gives LIVE; null
                // is compared as an empty string, which matches no token.
                if (type.value.equalsIgnoreCase(value == null ? "" : value.trim()))
                {
                    return type;
                }
            }
            // Any token that matches none of the four values is treated as a downloadable remote
            // file.
            return REMOTE;
        }
    }

    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    public final String year;
    public final String url;
    public final TrackType source;

    public AudioItem(String url, String title, String description, TrackType source)
    {
        // The short form leaves album, artist and year null.
        this(url, title, description, null, null, null, source);
    }

    public AudioItem(String url, String title, String description, String album, String artist,
                     String year, TrackType source)
    {
        // url is never null after this, so isSameAs and the parcel code can use it directly.
        this.url = url == null ? "" : url;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.source = source == null ? TrackType.REMOTE : source;
    }

    /** A placeholder item that is never the same as any item. */
    public static AudioItem empty()
    {
        // The empty url is what makes isSameAs return false for it.
        return new AudioItem("", null, null, TrackType.REMOTE);
    }

    public boolean isAsset()
    {
        return source == TrackType.ASSET;
    }

    /** A remote file that the cache can download. */
    public boolean isDownloadable()
    {
        return source == TrackType.REMOTE;
    }

    /** True when the url can be shared with others (not an asset inside the app). */
    public boolean isShareable()
    {
        // ASSET and FEED tracks are not shareable.
        return source == TrackType.REMOTE || source == TrackType.LIVE;
    }

    /** Same url and same type; the empty item matches nothing. */
    public boolean isSameAs(AudioItem other)
    {
        // Titles and texts are ignored; a REMOTE and a LIVE item with the same url are different
        // items.
        return other != null && url.length() > 0 && url.equals(other.url) && source == other.source;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        // False when either side is null.
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(url);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // The type is written as its enum name, not its token, so CREATOR reads it back with
        // valueOf.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // Reads in the order writeToParcel wrote; Java evaluates arguments left to right, so
            // the seven reads line up with the seven writes.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
