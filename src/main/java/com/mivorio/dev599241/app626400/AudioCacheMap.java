/*
 * Holds one cache entry per address in a HashMap and implements both the store interface and
 * Parcelable, so the saver and loader services can write and read the whole map. Writes go through
 * entry, which creates a missing entry. Reads go through getItem, which returns CacheItem.empty()
 * instead and never adds one. Only setStatus notifies the listener, and only when the state
 * actually changes.
 */
package com.mivorio.dev599241.app626400;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.mivorio.dev599241.app626400.CacheItem.CacheState;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache kept in memory and parceled to and from its file. Every setter creates the entry it
 * names. Status changes go to the listener, which is not parceled.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {

    /**
     * Shared by everyone who uses EMPTY, so any setter called on it adds entries that all of them
     * will see.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();

    /**
     * Computed once when each map is created, from the external storage root at that moment.
     */
    private final String cacheDir = new File(Environment.getExternalStorageDirectory(),
                                             "Android/data/com.mivorio.dev599241.app626400/cache/audio").getPath();

    /**
     * Not written by writeToParcel, so a map rebuilt from a parcel has no listener until
     * setListener is called.
     */
    private StatusListener listener;

    public AudioCacheMap() {
    }

    /**
     * Get-or-create: every setter uses it. Setting one field of an unknown address therefore adds
     * an entry whose other fields are as a new CacheItem has them.
     */
    private CacheItem entry(final String fromPath) {
        CacheItem item = items.get(fromPath);
        if (item == null) {
            item = new CacheItem();
            items.put(fromPath, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(final String fromPath) {
        final CacheItem item = items.get(fromPath);
        // A missing address gives CacheItem.empty() rather than null, so callers can read its
        // fields directly.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return cacheDir;
    }

    @Override
    public void setListener(final StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(final String fromPath,
                            final int progress) {
        entry(fromPath).progress = progress;
    }

    @Override
    public void setProgressStatus(final String fromPath,
                                  final int progress,
                                  final CacheState status) {
        // Progress is set before status, so a listener that reacts to the status change already
        // reads the new progress.
        setProgress(fromPath, progress);
        setStatus(fromPath, status);
    }

    @Override
    public void setStatus(final String fromPath,
                          final CacheState status) {
        final CacheItem item = entry(fromPath);
        // Setting the same state twice notifies only once. Enum constants make the reference
        // comparison an equality check.
        if (item.state != status) {
            item.state = status;
            if (listener != null) {
                listener.onStatusChanged(fromPath, status);
            }
        }
    }

    @Override
    public void setFilePath(final String fromPath,
                            final String filePath) {
        entry(fromPath).filePath = filePath;
    }

    @Override
    public void setComplete(final String fromPath,
                            final boolean complete) {
        entry(fromPath).downloaded = complete;
    }

    @Override
    public boolean contains(final String fromPath) {
        // Also true for an entry created only by a setter, for example after a single setProgress
        // call.
        return items.containsKey(fromPath);
    }

    @Override
    public boolean isCached(final String fromPath) {
        // An unknown address reads the flag of the empty item.
        return getItem(fromPath).downloaded;
    }

    @Override
    public int getProgress(final String fromPath) {
        // -1 comes only from the missing-entry branch. An entry whose progress was never set
        // reports whatever a new CacheItem holds.
        return contains(fromPath) ? getItem(fromPath).progress : -1;
    }

    @Override
    public CacheState getStatus(final String fromPath) {
        return getItem(fromPath).state;
    }

    @Override
    public String getFilePath(final String fromPath) {
        final String filePath = getItem(fromPath).filePath;
        // Never null, so File always gets a string. An unknown address gives an empty path and
        // therefore an empty file name.
        return filePath != null ? filePath : "";
    }

    @Override
    public String getFileName(final String fromPath) {
        return new File(getFilePath(fromPath)).getName();
    }

    @Override
    public String createFilePath(final String fullFileName) {
        // Only the uri's last path segment is kept. For example, a uri with path /music/song.mp3
        // and a query gives cacheDir/song.mp3, so two addresses ending in the same name map to the
        // same file.
        return new File(cacheDir, Uri.parse(fullFileName).getLastPathSegment()).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest,
                              final int flags) {
        // Layout: a count, then for each entry its key, downloaded as 0 or 1, the state's enum
        // name, the progress and the file path. CREATOR reads in exactly this order.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeString(item.state.name());
            dest.writeInt(item.progress);
            dest.writeString(item.filePath);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(final Parcel in) {
            final AudioCacheMap map = new AudioCacheMap();
            // A count of zero or less yields an empty map.
            for (int n = in.readInt(); n > 0; n--) {
                // Goes through entry, so a key repeated in the parcel overwrites the earlier one.
                final CacheItem item = map.entry(in.readString());
                item.downloaded = in.readInt() != 0;
                // valueOf throws IllegalArgumentException for a name that is not a CacheState. The
                // loader catches it as a RuntimeException and reports ERROR.
                item.state = CacheState.valueOf(in.readString());
                item.progress = in.readInt();
                item.filePath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(final int size) {
            return new AudioCacheMap[size];
        }
    };
}
