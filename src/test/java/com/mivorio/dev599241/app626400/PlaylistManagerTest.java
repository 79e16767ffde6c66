/*
 * Runs the playlist manager's actions synchronously by calling onHandleIntent, then inspects the
 * last broadcast and the manager's static current playlist. Every action names the same file in
 * the app's files directory. EXPAND builds a playlist from resource arrays and can save it, and
 * SAVE and LOAD round-trip it through that file. LOAD takes a maximum age in milliseconds and
 * answers with a LOADED or NOT_LOADED broadcast that carries a status string. A CANCEL sent
 * through onStartCommand changes how later handled actions end.
 */
package com.mivorio.dev599241.app626400;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String P = "com.mivorio.dev599241.app626400.";
    private static final String FILE = "Podcast28710_playlist.json";
    private static final String B = P + "Podcast28710.PlaylistManager.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The service is created once for each test instance, so every test starts with a fresh
     * manager.
     */
    private final Podcast28710_PlaylistManager manager = Robolectric.setupService(Podcast28710_PlaylistManager.class);

    private Intent action(String name) {
        return new Intent(P + "Podcast28710.PlaylistManager.action." + name)
            .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    /** Handles the intent as the manager's worker does and returns the last broadcast. */
    private Intent handle(Intent intent) {
        manager.onHandleIntent(intent);
        return last();
    }

    /**
     * Indexing size - 1 needs at least one broadcast, so this is only called after an action has
     * been handled.
     */
    private Intent last() {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        return sent.get(sent.size() - 1);
    }

    /**
     * Tests pass 86400000 ms (24 hours) as the limit, or 0 to turn the age check off.
     */
    private Intent load(long maxAge) {
        return handle(action("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
    }

    private static String status(Intent broadcast) {
        return broadcast.getStringExtra(P + "PlaylistManager.extra.STATUS");
    }

    /**
     * The skeleton carries only a name. EXPAND fills it from the four resource arrays and, with
     * SAVE_AFTER_EXPANDING, writes it to the file, which sends two broadcasts. The method returns
     * whatever the manager now holds as the current playlist.
     */
    private Playlist expand() {
        Playlist.PlaylistBuilder skeleton = new Playlist.PlaylistBuilder(app);
        skeleton.name = "Podcast28710/podcast_playlist_626400_599241_28710";
        Podcast28710_PlaylistManager.setCurrentPlaylist(skeleton.build());
        handle(action("EXPAND")
                   .putExtra(P + "PlaylistManager.extra.FILES_RES_ID", R.array.Podcast28710_track_files)
                   .putExtra(P + "PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast28710_track_titles)
                   .putExtra(P + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast28710_track_descriptions)
                   .putExtra(P + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast28710_track_types)
                   .putExtra(P + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", true));
        return Podcast28710_PlaylistManager.getCurrentPlaylist();
    }

    @Test
    public void expandSavesAndLoadReadsEveryFieldBack() {
        Playlist expanded = expand();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The expanded broadcast comes second to last and the saved broadcast last.
        assertEquals(B + "PLAYLIST_EXPANDED", sent.get(sent.size() - 2).getAction());
        assertEquals(B + "PLAYLIST_SAVED", sent.get(sent.size() - 1).getAction());
        assertEquals(4, expanded.size());
        assertTrue(app.getFileStreamPath(FILE).exists());

        // SAVE writes the playlist as the screen changed it.
        expanded.playOrder = Playlist.PlayOrder.SHUFFLE;
        expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        expanded.setCurrentIndex(2);
        handle(action("SAVE"));
        // Clearing the current playlist forces the one checked below to come from the file.
        Podcast28710_PlaylistManager.setCurrentPlaylist(null);

        assertEquals(B + "PLAYLIST_LOADED", load(86400000L).getAction());
        Playlist loaded = Podcast28710_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSameAs(expanded));
        assertEquals(expanded.items, loaded.items);
        assertEquals(expanded.lastModified, loaded.lastModified);
        assertEquals(Playlist.PlayOrder.SHUFFLE, loaded.playOrder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(expanded.ownerName, loaded.ownerName);
        assertEquals(expanded.ownerClassName, loaded.ownerClassName);
        // A load within the age limit leaves the manager's status at FRESH.
        assertEquals(PlaylistStatus.FRESH, Podcast28710_PlaylistManager.getStatus(manager));
    }

    @Test
    public void loadAnswersNotLoadedForMissingStaleAndCorruptFiles() throws Exception {
        Intent missing = load(86400000L);
        assertEquals(B + "PLAYLIST_NOT_LOADED", missing.getAction());
        assertEquals("NOT_FOUND", status(missing));

        // Built 25 hours ago: stale under the 24 hour limit, loaded when the age check is off.
        expand().lastModified = System.currentTimeMillis() - 25 * 3600000L;
        handle(action("SAVE"));
        Intent stale = load(86400000L);
        assertEquals(B + "PLAYLIST_NOT_LOADED", stale.getAction());
        assertEquals("STALE", status(stale));
        assertEquals(B + "PLAYLIST_LOADED", load(0L).getAction());

        File file = app.getFileStreamPath(FILE);
        // Overwriting the file with a cut-off JSON object makes LOAD fail to parse it.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("{\"name\": \"Podcast28710/pod".getBytes("UTF-8"));
        }
        Intent corrupt = load(86400000L);
        assertEquals(B + "PLAYLIST_NOT_LOADED", corrupt.getAction());
        assertEquals("ERROR_LOADING", status(corrupt));
    }

    @Test
    public void cancelStopsLaterLoadAndExpand() {
        // CANCEL goes through onStartCommand, unlike the other actions, which are handled through
        // onHandleIntent.
        manager.onStartCommand(action("CANCEL"), 0, 1);

        // The cancelled EXPAND is reported once, and its status is kept.
        int sent = shadowOf(app).getBroadcastIntents().size();
        expand();
        // The cancelled EXPAND sends exactly one broadcast, an ERROR, in place of the expanded and
        // saved pair.
        assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
        assertEquals(B + "ERROR", last().getAction());
        assertEquals("CANCELLED_EXPANDING", status(last()));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast28710_PlaylistManager.getStatus(manager));

        // After CANCEL, LOAD also ends in ERROR even with the age check off.
        Intent loadError = load(0L);
        assertEquals(B + "ERROR", loadError.getAction());
        assertEquals("CANCELLED_LOADING", status(loadError));
    }
}
