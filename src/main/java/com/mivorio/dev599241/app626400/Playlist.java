/*
 * Holds a playlist's metadata and AudioItems, tracks the current track and moves through the list
 * in sequential or shuffled order under a repeat mode. A playlist comes from PlaylistBuilder,
 * filled field by field or from resource arrays, or from the JSON that PlaylistFile loads;
 * PlaylistFile.write saves the same keys the file constructor reads, so the two must agree on
 * names. currentIndex is -1 when no track is current, and next, previous, selectTrack and
 * setCurrentIndex are the ways it changes; the shuffle order is cached until the list size
 * changes.
 */
package com.mivorio.dev599241.app626400;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

/**
 * An ordered list of audio items with a current index, a play order and a repeat mode.
 */
public class Playlist {

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ExpandMode { MANUAL }

    /**
     * AUTOMATIC is the advance at the end of a track, MANUAL a user's skip.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /**
     * Shared by every playlist and created by ensureInitialized the first time a shuffle order is
     * built.
     */
    private static Random random;

    public String title;
    public String name;
    public String playlistId;
    public String description;
    public String author;
    public String genre;
    public String language;
    public String itemAction;
    public ExpandMode expandMode = ExpandMode.MANUAL;
    public String audioFolder;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public long lastModified;
    public int maxItems;
    public List<AudioItem> items;
    /**
     * Not saved by PlaylistFile, so a loaded playlist starts Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String ownerName;
    public String ownerClassName;

    /**
     * -1 means no current track; setCurrentIndex and selectTrack only store an index valid for the
     * items at that moment.
     */
    private int currentIndex = -1;

    /**
     * The shuffled play order. It is rebuilt when the list changes size.
     */
    private int[] shuffleOrder;

    /**
     * Copies the builder's fields; the id falls back to the name when the builder has none, and
     * the owner is derived from the name. title, audioFolder and maxItems keep their defaults of
     * null, null and 0.
     */
    private Playlist(final PlaylistBuilder builder) {
        playlistId = builder.playlistId != null ? builder.playlistId : builder.name;
        name = builder.name;
        description = builder.description;
        author = builder.author;
        genre = builder.genre;
        language = builder.language;
        itemAction = builder.itemAction;
        expandMode = builder.expandMode;
        playOrder = builder.playOrder;
        repeatMode = builder.repeatMode;
        lastModified = builder.timestamp;
        items = builder.items;
        ownerClassName = builder.ownerClassName;
        ownerName = ownerOf(name);
    }

    /**
     * Builds the playlist a PlaylistFile has loaded. The context and flags are not needed by it.
     */
    Playlist(final PlaylistFile file,
             final Context context,
             final byte flags) {
        // Missing string keys give null through optString's fallback; enum keys default to MANUAL,
        // SEQUENTIAL and OFF, but an unknown name makes valueOf throw IllegalArgumentException.
        final JSONObject json = file.json;
        title = json.optString("title", null);
        name = json.optString("name", null);
        playlistId = json.optString("playlistId", null);
        description = json.optString("description", null);
        author = json.optString("author", null);
        genre = json.optString("genre", null);
        language = json.optString("language", null);
        itemAction = json.optString("itemAction", null);
        expandMode = ExpandMode.valueOf(json.optString("expandMode", ExpandMode.MANUAL.name()));
        audioFolder = json.optString("audioFolder", null);
        playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
        // Taken from the file, which read it from the JSON's lastModified key during load.
        lastModified = file.lastModified;
        // Absent numbers read as 0, here and for each item's duration.
        maxItems = json.optInt("maxItems");
        ownerClassName = json.optString("ownerClassName", null);
        ownerName = ownerOf(name);
        // Without an items array, items stays null and size is 0.
        final JSONArray array = json.optJSONArray("items");
        if (array != null) {
            items = new ArrayList<>(array.length());
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.optJSONObject(i);
                final AudioItem item = new AudioItem();
                item.uri = o.optString("uri", null);
                item.title = o.optString("title", null);
                item.description = o.optString("description", null);
                item.artist = o.optString("artist", null);
                item.album = o.optString("album", null);
                item.year = o.optString("year", null);
                item.author = o.optString("author", null);
                item.pubDate = o.optString("pubDate", null);
                item.duration = o.optInt("duration");
                item.type = AudioItem.TrackType.valueOf(o.optString("type", AudioItem.TrackType.FILE.name()));
                items.add(item);
            }
        }
        // Set last and through the range check, so an index saved beyond the loaded items, or
        // saved with no items, becomes -1.
        setCurrentIndex(json.optInt("currentIndex", -1));
    }

    /**
     * The owner is the part of the name before its first '/', e.g. "Podcast28710".
     */
    private static String ownerOf(final String name) {
        // A name without '/' is its own owner, and null stays null.
        return name != null && name.indexOf('/') >= 0 ?
               name.substring(0, name.indexOf('/')) :
               name;
    }

    /**
     * Creates the shared Random once; later calls keep it, so every playlist's shuffles draw from
     * one sequence.
     */
    static void ensureInitialized() {
        if (random == null) {
            random = new Random();
        }
    }

    /**
     * Read from a boolean resource, so the answer can differ by device configuration.
     */
    static boolean isExpandable(final Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public int size() {
        // A null item list counts as empty, which every index check below relies on.
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Unlike selectTrack, an invalid index clears the current track to -1 instead of leaving it as
     * it was.
     */
    public void setCurrentIndex(final int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(final int index) {
        // -1 never counts as current, even while no track is selected.
        return index != -1 && index == currentIndex;
    }

    /**
     * Uses Objects.equals, so a null uri finds the first item without one; among duplicate uris
     * the first wins.
     */
    public int indexOf(final String uri) {
        for (int i = 0; i < size(); i++) {
            if (Objects.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes the index current. Returns false, changing nothing, for an index outside the list.
     */
    public boolean selectTrack(final int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
            return true;
        }
        return false;
    }

    /**
     * Moves to the next track in play order and returns its index. An AUTOMATIC advance under
     * ONE_TRACK stays on the current track. Past the end the list wraps when a repeat mode is on;
     * with repeat OFF it returns -1 and the current index is kept.
     */
    public int next(final AdvanceMode mode) {
        if (size() == 0) {
            return -1;
        }
        // Applies only while a track is current; with none, ONE_TRACK advances like the other
        // modes. A MANUAL skip under ONE_TRACK moves on and wraps at the end, since repeatMode is
        // not OFF.
        if (mode == AdvanceMode.AUTOMATIC &&
            repeatMode == RepeatMode.ONE_TRACK &&
            currentIndex != -1) {
            return currentIndex;
        }
        return step(1);
    }

    /**
     * Moves to the previous track in play order, with the same wrapping as next.
     */
    public int previous() {
        if (size() == 0) {
            return -1;
        }
        return step(-1);
    }

    private int step(final int direction) {
        // Finds where the current index sits in the play order and moves one place from there.
        // Example, sequential with three items: current 2 and next gives position 3, past the end;
        // repeat OFF returns -1 and keeps 2 current, while ALL_TRACKS wraps to position 0 and
        // makes track 0 current.
        final int[] order = getOrder();
        int position = -1;
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                position = i;
            }
        }
        // No current track: next starts at the first, previous at the last.
        position = position == -1 ?
                   (direction > 0 ? 0 : order.length - 1) :
                   position + direction;
        if (position < 0 || position >= order.length) {
            if (repeatMode == RepeatMode.OFF) {
                return -1;
            }
            // Wraps: below the start goes to the last position, past the end to the first.
            position = position < 0 ? order.length - 1 : 0;
        }
        // order maps positions to item indexes, so under shuffle the new current index is the item
        // stored at that position, not the position itself.
        currentIndex = order[position];
        return currentIndex;
    }

    /**
     * The track indexes in play order. A shuffled order starts at the current track, so one round
     * plays every track once.
     */
    private int[] getOrder() {
        // The sequential order is rebuilt on every call as 0 to size-1, so it always matches the
        // list.
        final int size = size();
        if (playOrder != PlayOrder.SHUFFLE) {
            final int[] order = new int[size];
            for (int i = 0; i < size; i++) {
                order[i] = i;
            }
            return order;
        }
        // The cached shuffle is kept while the size stays the same, so steps within a round see
        // one fixed order; switching playOrder away and back reuses it.
        if (shuffleOrder == null || shuffleOrder.length != size) {
            ensureInitialized();
            shuffleOrder = new int[size];
            for (int i = 0; i < size; i++) {
                // Inside-out Fisher-Yates: each i takes a random slot j in 0..i and the value
                // there moves to slot i, giving a uniform permutation of 0..size-1. For i = 0, j
                // is 0 and slot 0 gets 0.
                final int j = random.nextInt(i + 1);
                shuffleOrder[i] = shuffleOrder[j];
                shuffleOrder[j] = i;
            }
            // Swaps the current track into position 0. Example: order {2, 0, 1} with current 1
            // becomes {1, 0, 2}. With no current track (-1) nothing matches and the order stays as
            // shuffled.
            for (int i = 0; i < size; i++) {
                if (shuffleOrder[i] == currentIndex) {
                    shuffleOrder[i] = shuffleOrder[0];
                    shuffleOrder[0] = currentIndex;
                }
            }
        }
        return shuffleOrder;
    }

    /**
     * Two playlists are the same list when their ids and names match, whatever items they hold.
     */
    public boolean isSameAs(final Playlist other) {
        return other != null &&
               Objects.equals(playlistId, other.playlistId) &&
               Objects.equals(name, other.name);
    }

    /**
     * Builds a playlist, either from fields set one by one or from the app's resource arrays.
     */
    public static class PlaylistBuilder {

        public enum LoadState { LOADING, LOADED, CANCELLED }

        public enum BuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * Null unless passed to the second constructor; the playlist then uses name as its id.
         */
        final String playlistId;
        /**
         * Set only by the context constructor, to the runtime class name of that context.
         */
        private String ownerClassName;
        public String name;
        public String description;
        public String author;
        public String genre;
        public String language;
        public String itemAction;
        public ExpandMode expandMode = ExpandMode.MANUAL;
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public List<AudioItem> items;
        public long timestamp;
        /**
         * volatile so a cancel from another thread is seen by the loop in setResources and by
         * threads reading the state.
         */
        public volatile LoadState loadState = LoadState.LOADING;
        public volatile BuilderState state = BuilderState.PENDING;

        /**
         * A playlist owned by the given screen. Its id is its name.
         */
        public PlaylistBuilder(final Context context) {
            playlistId = null;
            ownerClassName = context.getClass().getName();
        }

        public PlaylistBuilder(final String playlistId,
                               final String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        /**
         * Fills the items from four arrays of equal length: addresses, titles, descriptions and
         * TrackType names. Arrays of different lengths leave items null. A cancel stops it early.
         */
        public PlaylistBuilder setResources(final String[] files,
                                            final String[] titles,
                                            final String[] descriptions,
                                            final String[] types) {
            // Only PENDING moves to RUNNING, so a builder cancelled before the call stays
            // cancelled, and its loop adds nothing to the new list.
            if (state == BuilderState.PENDING) {
                state = BuilderState.RUNNING;
            }
            // Cleared first, so mismatched lengths leave items null rather than an earlier list.
            // Example: three files with two titles gives null items, yet the builder is still
            // marked LOADED and FINISHED.
            items = null;
            if (files.length == titles.length &&
                files.length == descriptions.length &&
                files.length == types.length) {
                items = new ArrayList<>(files.length);
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.uri = files[i];
                    itemBuilder.title = titles[i];
                    itemBuilder.description = descriptions[i];
                    // types[i] must be an exact TrackType name; other text makes valueOf throw
                    // IllegalArgumentException out of the call.
                    itemBuilder.type = AudioItem.TrackType.valueOf(types[i]);
                    items.add(itemBuilder.build());
                }
            }
            // A cancel during the loop leaves the items added so far, no timestamp, and state
            // CANCELLED.
            if (!isCancelled()) {
                timestamp = System.currentTimeMillis();
                loadState = LoadState.LOADED;
                state = BuilderState.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            // Works in any state; a cancelled builder gives a playlist with whatever items it had.
            return new Playlist(this);
        }

        public void cancel() {
            // Only marks the builder; setResources notices it between items.
            state = BuilderState.CANCELLED;
            loadState = LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }
    }

    /**
     * A playlist as a JSON file in the app's private storage.
     */
    public static class PlaylistFile {

        public enum FileState { PENDING, RUNNING, FINISHED, ERROR, CANCELLED }

        /**
         * volatile so a state set by another thread is seen by load's cancel checks.
         */
        public volatile FileState state = FileState.PENDING;

        /**
         * When the playlist's items were built, as saved in the file.
         */
        public long lastModified;

        private final Playlist playlist;
        /**
         * Set by load and read directly by the Playlist file constructor, which therefore needs a
         * successful load first.
         */
        private JSONObject json;

        public PlaylistFile() {
            // A file made this way has no playlist and serves only load; write needs the
            // constructor that takes a playlist.
            playlist = null;
        }

        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
            lastModified = playlist.lastModified;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException, an unreadable or malformed
         * one IOException. A cancelled file is not read.
         */
        public void load(final Context context,
                         final String fileName) throws IOException {
            if (isCancelled()) {
                return;
            }
            state = FileState.RUNNING;
            try (DataInputStream in = new DataInputStream(context.openFileInput(fileName))) {
                // The buffer is sized from the file's length on disk and readFully fills it
                // exactly; the bytes are decoded as UTF-8, the encoding write uses.
                final byte[] bytes = new byte[(int) context.getFileStreamPath(fileName).length()];
                in.readFully(bytes);
                json = new JSONObject(new String(bytes, "UTF-8"));
                // getLong throws JSONException when the key is absent or not a number, which
                // reaches the caller as IOException with state ERROR.
                lastModified = json.getLong("lastModified");
            } catch (JSONException e) {
                state = FileState.ERROR;
                throw new IOException(e);
            } catch (IOException e) {
                state = FileState.ERROR;
                throw e;
            }
            // A cancel set while reading keeps state CANCELLED even though json was loaded.
            if (!isCancelled()) {
                state = FileState.FINISHED;
            }
        }

        /**
         * Writes the playlist as one UTF-8 JSON object to the stream and leaves flushing and
         * closing it to the caller.
         */
        public void write(final DataOutputStream stream) throws IOException {
            try {
                final JSONArray array = new JSONArray();
                for (int i = 0; i < playlist.size(); i++) {
                    final AudioItem item = playlist.items.get(i);
                    // org.json's put with a null value removes the key, so null fields are left
                    // out and read back as null by the file constructor.
                    array.put(new JSONObject()
                                  .put("uri", item.uri)
                                  .put("title", item.title)
                                  .put("description", item.description)
                                  .put("artist", item.artist)
                                  .put("album", item.album)
                                  .put("year", item.year)
                                  .put("author", item.author)
                                  .put("pubDate", item.pubDate)
                                  .put("duration", item.duration)
                                  .put("type", item.type.name()));
                }
                // lastModified comes from this file's own field, copied from the playlist when
                // this object was constructed, not from the playlist's current value.
                final JSONObject o = new JSONObject()
                    .put("title", playlist.title)
                    .put("name", playlist.name)
                    .put("playlistId", playlist.playlistId)
                    .put("description", playlist.description)
                    .put("author", playlist.author)
                    .put("genre", playlist.genre)
                    .put("language", playlist.language)
                    .put("itemAction", playlist.itemAction)
                    .put("expandMode", playlist.expandMode.name())
                    .put("audioFolder", playlist.audioFolder)
                    .put("playOrder", playlist.playOrder.name())
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("lastModified", lastModified)
                    .put("maxItems", playlist.maxItems)
                    .put("ownerClassName", playlist.ownerClassName)
                    .put("currentIndex", playlist.currentIndex);
                // With null items the key is omitted, so a reload gives null items rather than an
                // empty list.
                if (playlist.items != null) {
                    o.put("items", array);
                }
                // No length prefix is written: load reads the file's whole length, so the stream
                // must hold this object alone.
                stream.write(o.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
