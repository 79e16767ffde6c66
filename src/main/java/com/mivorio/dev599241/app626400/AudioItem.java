/*
 * A parcelable track record. Its uri decides where it plays from, through prefix tests on the
 * address alone. Two kinds of sameness coexist: isSameItem and hashCode use only uri, while equals
 * compares every field, so items with the same address can still differ under equals. Parceling
 * writes and reads the fields in one fixed order, with the type as its enum name.
 */
package com.mivorio.dev599241.app626400;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist. uri is its address: an http(s) url, an absolute or file: path, an
 * android.resource: uri, or a path relative to the app's assets.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String author;
    public String pubDate;
    /**
     * In seconds, 0 when unknown.
     */
    public int duration;
    /**
     * Defaults to FILE. Builder sets it explicitly.
     */
    public TrackType type = TrackType.FILE;

    /**
     * Package-private, so outside callers use empty() or Builder.
     */
    AudioItem() {
    }

    public static AudioItem empty() {
        final AudioItem item = new AudioItem();
        // An empty uri fails every source test: it is not remote, not local, and not an asset
        // because its length is 0.
        item.uri = "";
        return item;
    }

    public static boolean same(final AudioItem a,
                               final AudioItem b) {
        // True when both are null or are the same object. Otherwise it compares addresses, and a
        // null first item with a non-null second gives false.
        return a == b || (a != null && a.isSameItem(b));
    }

    public boolean isRemote() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isLocalFile() {
        // A content: uri is neither local nor remote, and it is not an asset either, because it
        // contains a colon.
        return uri != null && (uri.startsWith("/") || uri.startsWith("file:"));
    }

    public boolean isAsset() {
        // Any non-empty address with no colon and no leading slash counts, for example
        // music/intro.mp3. Any scheme at all rules it out.
        return uri != null && uri.length() > 0 && !uri.contains(":") && !uri.startsWith("/");
    }

    /**
     * Bundled with the app: an asset or an android.resource: uri.
     */
    public boolean isResource() {
        return isAsset() || (uri != null && uri.startsWith("android.resource:"));
    }

    /**
     * The same track: the same address.
     */
    public boolean isSameItem(final AudioItem other) {
        // Two items whose uris are both null count as the same.
        return other != null && Objects.equals(uri, other.uri);
    }

    @Override
    public boolean equals(final Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return Objects.equals(uri, other.uri) &&
               Objects.equals(title, other.title) &&
               Objects.equals(description, other.description) &&
               Objects.equals(artist, other.artist) &&
               Objects.equals(album, other.album) &&
               Objects.equals(year, other.year) &&
               Objects.equals(author, other.author) &&
               Objects.equals(pubDate, other.pubDate) &&
               duration == other.duration &&
               type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes only the uri. This stays consistent with equals, because items that are equal
        // share a uri.
        return Objects.hashCode(uri);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest,
                              final int flags) {
        // The order here must match createFromParcel field for field.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(author);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(final Parcel in) {
            final AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.author = in.readString();
            item.pubDate = in.readString();
            item.duration = in.readInt();
            // valueOf throws on a null or unknown name. Parcels written by this class always carry
            // a name.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(final int size) {
            return new AudioItem[size];
        }
    };

    /**
     * Sets only uri, title, description and type. The built item's other strings stay null and its
     * duration stays 0.
     */
    public static class Builder {
        public String uri;
        public String title;
        public String description;
        public TrackType type = TrackType.FILE;

        public AudioItem build() {
            final AudioItem item = new AudioItem();
            item.uri = uri;
            item.title = title;
            item.description = description;
            item.type = type;
            return item;
        }
    }
}
