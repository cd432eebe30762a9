/*
 * Describes one track for playback and parcelling. The url decides the kind of item: isAsset,
 * isDownloadable and shouldShareUrl all read it, and isSameItem compares urls loosely while equals
 * compares every field. writeToParcel and CREATOR move seven fields in one fixed order.
 */
package com.melderio.primex1jt;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track. A url without a scheme names a file in the app's assets.
 */
public class AudioItem implements Parcelable {
    /**
     * The names are the ones the track types array uses.
     */
    public enum TrackType {
        FILE, LIVE_STREAM, PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class AudioItemBuilder {
        public String url;
        public String title;
        public String description;
        public TrackType trackType;

        public AudioItemBuilder() {
        }

        public AudioItem build() {
            AudioItem item = new AudioItem();
            item.url = url;
            item.title = title;
            item.description = description;
            // A builder with no track type yields FILE, the same as the field default, so built
            // items never hold a null type; artist, album and year stay null.
            item.trackType = trackType != null ? trackType : TrackType.FILE;
            return item;
        }
    }

    String url;
    String title;
    String artist;
    String album;
    String year;
    String description;
    TrackType trackType = TrackType.FILE;

    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Trims the url and drops a trailing slash.
     */
    public static String normalizeUrl(String url) {
        String u = url.trim();
        return u.endsWith("/") ? u.substring(0, u.length() - 1) : u;
    }

    /**
     * Two items are the same track when their urls match after normalizeUrl, ignoring case.
     */
    public static boolean isSameItem(AudioItem a, AudioItem b) {
        return a != null && b != null && a.url != null && b.url != null
                && normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url));
    }

    public boolean isAsset() {
        return url != null && !url.contains("://");
    }

    public boolean isDownloadable() {
        // Assets, live streams and playlists are never downloadable; only a remote FILE is.
        return url != null && !isAsset() && trackType == TrackType.FILE;
    }

    public boolean shouldShareUrl() {
        return url != null && !isAsset();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        // Two entries for one track can be the same item by isSameItem yet unequal here, since
        // this compares titles and tags too.
        return ObjectUtils.equal(url, other.url) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Hashing the url alone agrees with equals, because equal items always have equal urls.
        return url != null ? url.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(description);
        out.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.url = in.readString();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.description = in.readString();
            // The reads must follow writeToParcel's order; the type travels as its enum name and
            // valueOf turns it back.
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
